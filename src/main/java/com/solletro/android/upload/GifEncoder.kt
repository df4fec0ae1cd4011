package com.solletro.android.upload

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.IOException
import java.io.OutputStream

/**
 * Animated GIF89a writer for the device's GIF uploads. Each frame gets its own 256-colour table
 * made by median cut over every [setSample]-th pixel (1 = every pixel, larger = faster, coarser);
 * with [setDither] the frame is Floyd–Steinberg dithered to that table. Frames are drawn at the
 * size given by [setSize] (the first frame's size otherwise) and LZW-compressed.
 * Calls: setters, start(out), addFrame(bitmap)…, finish(). addFrame and finish return false once
 * writing failed or before start.
 */
class GifEncoder {
    private var width = 0
    private var height = 0
    private var sizeSet = false
    private var repeat = -1
    private var delayCs = 0
    private var sample = 10
    private var dither = false
    private var out: OutputStream? = null
    private var firstFrame = true

    /** Pixel stride of the colour sampling; values below 1 count as 1. */
    fun setSample(value: Int) { sample = value.coerceAtLeast(1) }

    fun setDither(value: Boolean) { dither = value }

    /** Loop count for the NETSCAPE extension: 0 = forever, -1 = no extension. */
    fun setRepeat(value: Int) { repeat = value }

    fun setSize(w: Int, h: Int) {
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        sizeSet = true
    }

    /** Delay before the next frame, in milliseconds (stored in hundredths of a second). */
    fun setDelay(ms: Int) { delayCs = (ms + 5) / 10 }

    fun start(os: OutputStream): Boolean = try {
        os.write("GIF89a".toByteArray(Charsets.US_ASCII))
        out = os
        firstFrame = true
        true
    } catch (e: IOException) {
        false
    }

    fun addFrame(bitmap: Bitmap): Boolean {
        val os = out ?: return false
        return try {
            if (!sizeSet) setSize(bitmap.width, bitmap.height)
            val frame = if (bitmap.width == width && bitmap.height == height) bitmap else
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), 0f, 0f, null)
                }
            val pixels = IntArray(width * height)
            frame.getPixels(pixels, 0, width, 0, 0, width, height)
            val palette = medianCut(pixels)
            val indexed = index(pixels, palette)
            if (firstFrame) {
                writeScreenDescriptor(os)
                if (repeat >= 0) writeLoop(os)
                firstFrame = false
            }
            // Graphic control: no transparency, leave the frame in place, delay in 1/100 s.
            os.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0x04))
            writeShort(os, delayCs)
            os.write(byteArrayOf(0, 0))
            // Image descriptor with a 256-entry local colour table.
            os.write(0x2C)
            writeShort(os, 0); writeShort(os, 0); writeShort(os, width); writeShort(os, height)
            os.write(0x87)
            for (i in 0 until 256) {
                val c = if (i < palette.size) palette[i] else 0
                os.write(c shr 16 and 0xFF); os.write(c shr 8 and 0xFF); os.write(c and 0xFF)
            }
            lzw(os, indexed)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun finish(): Boolean {
        val os = out ?: return false
        out = null
        return try {
            if (firstFrame) writeScreenDescriptor(os)
            os.write(0x3B)
            os.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun writeScreenDescriptor(os: OutputStream) {
        writeShort(os, width); writeShort(os, height)
        // No global colour table; every frame carries its own.
        os.write(byteArrayOf(0, 0, 0))
    }

    private fun writeLoop(os: OutputStream) {
        os.write(byteArrayOf(0x21, 0xFF.toByte(), 11))
        os.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        os.write(byteArrayOf(3, 1))
        writeShort(os, repeat)
        os.write(0)
    }

    private fun writeShort(os: OutputStream, v: Int) {
        os.write(v and 0xFF)
        os.write(v shr 8 and 0xFF)
    }

    /** Up to 256 colours: the sampled pixels are split at the median of the widest channel until 256 boxes. */
    private fun medianCut(pixels: IntArray): IntArray {
        val sampled = IntArray((pixels.size + sample - 1) / sample) { pixels[it * sample] and 0xFFFFFF }
        val boxes = mutableListOf(sampled)
        while (boxes.size < 256) {
            var widest = -1
            var widestRange = 0
            var channel = 0
            boxes.forEachIndexed { i, box ->
                for (shift in intArrayOf(16, 8, 0)) {
                    var lo = 255
                    var hi = 0
                    for (c in box) { val v = c shr shift and 0xFF; if (v < lo) lo = v; if (v > hi) hi = v }
                    if (hi - lo > widestRange) { widestRange = hi - lo; widest = i; channel = shift }
                }
            }
            if (widest < 0) break
            val sorted = boxes.removeAt(widest).sortedBy { it shr channel and 0xFF }
            boxes += sorted.subList(0, sorted.size / 2).toIntArray()
            boxes += sorted.subList(sorted.size / 2, sorted.size).toIntArray()
        }
        return IntArray(boxes.size) { i ->
            val box = boxes[i]
            var r = 0L; var g = 0L; var b = 0L
            for (c in box) { r += c shr 16 and 0xFF; g += c shr 8 and 0xFF; b += c and 0xFF }
            val n = box.size.coerceAtLeast(1)
            ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
        }
    }

    /** Palette index of every pixel (nearest colour, cached per 15-bit colour), dithered when asked. */
    private fun index(pixels: IntArray, palette: IntArray): ByteArray {
        val cache = IntArray(32768) { -1 }
        fun nearest(r: Int, g: Int, b: Int): Int {
            val key = (r shr 3 shl 10) or (g shr 3 shl 5) or (b shr 3)
            if (cache[key] >= 0) return cache[key]
            var best = 0
            var bestD = Int.MAX_VALUE
            for (i in palette.indices) {
                val c = palette[i]
                val dr = (c shr 16 and 0xFF) - r; val dg = (c shr 8 and 0xFF) - g; val db = (c and 0xFF) - b
                val d = dr * dr + dg * dg + db * db
                if (d < bestD) { bestD = d; best = i }
            }
            cache[key] = best
            return best
        }
        val out = ByteArray(pixels.size)
        if (!dither) {
            for (i in pixels.indices) {
                val c = pixels[i]
                out[i] = nearest(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF).toByte()
            }
            return out
        }
        // Floyd–Steinberg: each pixel's error goes 7/16 right, 3/16, 5/16, 1/16 to the row below.
        val err = Array(3) { IntArray(pixels.size) }
        for (y in 0 until height) for (x in 0 until width) {
            val i = y * width + x
            val c = pixels[i]
            val r = ((c shr 16 and 0xFF) + err[0][i] / 16).coerceIn(0, 255)
            val g = ((c shr 8 and 0xFF) + err[1][i] / 16).coerceIn(0, 255)
            val b = ((c and 0xFF) + err[2][i] / 16).coerceIn(0, 255)
            val p = nearest(r, g, b)
            out[i] = p.toByte()
            val e = intArrayOf(r - (palette[p] shr 16 and 0xFF), g - (palette[p] shr 8 and 0xFF), b - (palette[p] and 0xFF))
            for (ch in 0..2) {
                if (x + 1 < width) err[ch][i + 1] += e[ch] * 7
                if (y + 1 < height) {
                    if (x > 0) err[ch][i + width - 1] += e[ch] * 3
                    err[ch][i + width] += e[ch] * 5
                    if (x + 1 < width) err[ch][i + width + 1] += e[ch]
                }
            }
        }
        return out
    }

    /** GIF LZW with 8-bit minimum code size, written in data sub-blocks. */
    private fun lzw(os: OutputStream, data: ByteArray) {
        val clear = 256
        val end = 257
        val block = java.io.ByteArrayOutputStream()
        var bitBuf = 0L
        var bitCount = 0
        var codeSize = 9
        fun emit(code: Int) {
            bitBuf = bitBuf or (code.toLong() shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                block.write((bitBuf and 0xFF).toInt())
                bitBuf = bitBuf ushr 8
                bitCount -= 8
            }
        }
        val table = HashMap<Int, Int>()
        var next = 258
        os.write(8)
        emit(clear)
        var prefix = -1
        for (byte in data) {
            val k = byte.toInt() and 0xFF
            if (prefix < 0) { prefix = k; continue }
            val key = (prefix shl 8) or k
            val found = table[key]
            if (found != null) { prefix = found; continue }
            emit(prefix)
            if (next < 4096) {
                table[key] = next++
                if (next > (1 shl codeSize) && codeSize < 12) codeSize++
            } else {
                emit(clear)
                table.clear()
                next = 258
                codeSize = 9
            }
            prefix = k
        }
        if (prefix >= 0) emit(prefix)
        emit(end)
        if (bitCount > 0) block.write((bitBuf and 0xFF).toInt())
        val bytes = block.toByteArray()
        var pos = 0
        while (pos < bytes.size) {
            val n = minOf(255, bytes.size - pos)
            os.write(n)
            os.write(bytes, pos, n)
            pos += n
        }
        os.write(0)
    }
}
