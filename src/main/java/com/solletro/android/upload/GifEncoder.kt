package com.solletro.android.upload

import android.graphics.Bitmap
import java.io.IOException
import java.io.OutputStream

// Animasyonlu GIF89a kodlayıcı: her kare kendi renk tablosunu (en çok 256 renk) taşır,
// pikseller LZW ile sıkıştırılır. Kullanım: start → setRepeat/setSize/setDelay → addFrame... → finish.
class GifEncoder {
    private var width = 0
    private var height = 0
    private var sizeSet = false
    // -1: NETSCAPE döngü bloğu yazılmaz; 0: sonsuz döngü.
    private var repeat = -1
    // Kare gecikmesi santisaniye olarak (GIF birimi).
    private var delayCs = 0
    // Paleti kurarken her kaçıncı pikselin sayılacağı: 1 en iyi kalite, büyüdükçe daha kaba.
    private var sample = 10
    private var dither = false
    private var out: OutputStream? = null
    private var firstFrame = true

    fun setDelay(ms: Int) {
        delayCs = Math.round(ms / 10f)
    }

    fun setRepeat(iter: Int) {
        if (iter >= 0) repeat = iter
    }

    fun setSample(sample: Int) {
        this.sample = sample.coerceAtLeast(1)
    }

    fun setDither(enabled: Boolean) {
        dither = enabled
    }

    // Boyut yalnızca ilk kareden önce değiştirilebilir; verilmezse ilk karenin boyutu kullanılır.
    fun setSize(w: Int, h: Int) {
        if (!firstFrame) return
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        sizeSet = true
    }

    fun start(os: OutputStream): Boolean {
        firstFrame = true
        return try {
            os.write("GIF89a".toByteArray(Charsets.US_ASCII))
            out = os
            true
        } catch (e: IOException) {
            out = null
            false
        }
    }

    fun addFrame(bitmap: Bitmap?): Boolean {
        val os = out ?: return false
        if (bitmap == null) return false
        return try {
            if (firstFrame) {
                if (!sizeSet) {
                    width = bitmap.width
                    height = bitmap.height
                }
                writeScreenDescriptor(os)
                if (repeat >= 0) writeNetscapeExt(os)
                firstFrame = false
            }
            val pixels = readPixels(bitmap)
            val palette = buildPalette(pixels)
            var bits = 1
            while ((1 shl bits) < palette.size) bits++
            val indices = mapPixels(pixels, palette)
            writeGraphicControlExt(os)
            writeImageDescriptor(os, bits)
            for (i in 0 until (1 shl bits)) {
                val c = if (i < palette.size) palette[i] else 0
                os.write((c shr 16) and 0xFF)
                os.write((c shr 8) and 0xFF)
                os.write(c and 0xFF)
            }
            writeLzw(os, indices, maxOf(2, bits))
            true
        } catch (e: IOException) {
            false
        } catch (e: RuntimeException) {
            false
        }
    }

    // Trailer (0x3B) yazılır; akış çağıranındır, kapatılmaz.
    fun finish(): Boolean {
        val os = out ?: return false
        out = null
        return try {
            os.write(0x3B)
            os.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    // Kare, GIF boyutuna sol üstten oturtulur; taşan kısım kesilir, eksik kalan siyah olur.
    private fun readPixels(bitmap: Bitmap): IntArray {
        val pixels = IntArray(width * height) { 0xFF000000.toInt() }
        val w = minOf(width, bitmap.width)
        val h = minOf(height, bitmap.height)
        if (w > 0 && h > 0) bitmap.getPixels(pixels, 0, width, 0, 0, w, h)
        return pixels
    }

    // Popülerlik yöntemi: renkler kanal başına 4 bite indirilip sayılır, en sık 256 kutunun
    // ortalama rengi palet olur.
    private fun buildPalette(pixels: IntArray): IntArray {
        val counts = IntArray(4096)
        val sumR = LongArray(4096)
        val sumG = LongArray(4096)
        val sumB = LongArray(4096)
        var i = 0
        while (i < pixels.size) {
            val c = pixels[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val bin = ((r shr 4) shl 8) or ((g shr 4) shl 4) or (b shr 4)
            counts[bin]++
            sumR[bin] += r.toLong()
            sumG[bin] += g.toLong()
            sumB[bin] += b.toLong()
            i += sample
        }
        val bins = (0 until 4096).filter { counts[it] > 0 }.sortedByDescending { counts[it] }.take(256)
        return IntArray(bins.size) { k ->
            val bin = bins[k]
            val n = counts[bin]
            (((sumR[bin] / n).toInt()) shl 16) or (((sumG[bin] / n).toInt()) shl 8) or (sumB[bin] / n).toInt()
        }
    }

    private fun mapPixels(pixels: IntArray, palette: IntArray): ByteArray {
        val cache = IntArray(32768) { -1 }
        fun nearest(r: Int, g: Int, b: Int): Int {
            val key = ((r shr 3) shl 10) or ((g shr 3) shl 5) or (b shr 3)
            if (cache[key] >= 0) return cache[key]
            var best = 0
            var bestDist = Int.MAX_VALUE
            for (p in palette.indices) {
                val c = palette[p]
                val dr = ((c shr 16) and 0xFF) - r
                val dg = ((c shr 8) and 0xFF) - g
                val db = (c and 0xFF) - b
                val d = dr * dr + dg * dg + db * db
                if (d < bestDist) {
                    bestDist = d
                    best = p
                }
            }
            cache[key] = best
            return best
        }

        val indices = ByteArray(pixels.size)
        if (!dither) {
            for (i in pixels.indices) {
                val c = pixels[i]
                indices[i] = nearest((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF).toByte()
            }
            return indices
        }
        // Floyd–Steinberg: hata 16 katı olarak sağdaki ve alt satırdaki komşulara dağıtılır.
        var cur = IntArray((width + 2) * 3)
        var next = IntArray((width + 2) * 3)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = pixels[y * width + x]
                val e = (x + 1) * 3
                val r = (((c shr 16) and 0xFF) + cur[e] / 16).coerceIn(0, 255)
                val g = (((c shr 8) and 0xFF) + cur[e + 1] / 16).coerceIn(0, 255)
                val b = ((c and 0xFF) + cur[e + 2] / 16).coerceIn(0, 255)
                val idx = nearest(r, g, b)
                indices[y * width + x] = idx.toByte()
                val p = palette[idx]
                val err = intArrayOf(r - ((p shr 16) and 0xFF), g - ((p shr 8) and 0xFF), b - (p and 0xFF))
                for (ch in 0..2) {
                    cur[e + 3 + ch] += err[ch] * 7
                    next[e - 3 + ch] += err[ch] * 3
                    next[e + ch] += err[ch] * 5
                    next[e + 3 + ch] += err[ch]
                }
            }
            val t = cur
            cur = next
            next = t
            next.fill(0)
        }
        return indices
    }

    private fun writeShort(os: OutputStream, v: Int) {
        os.write(v and 0xFF)
        os.write((v shr 8) and 0xFF)
    }

    private fun writeScreenDescriptor(os: OutputStream) {
        writeShort(os, width)
        writeShort(os, height)
        os.write(0) // genel renk tablosu yok; her karede yerel tablo
        os.write(0) // arka plan rengi
        os.write(0) // piksel en-boy oranı
    }

    private fun writeNetscapeExt(os: OutputStream) {
        os.write(0x21)
        os.write(0xFF)
        os.write(11)
        os.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        os.write(3)
        os.write(1)
        writeShort(os, repeat)
        os.write(0)
    }

    private fun writeGraphicControlExt(os: OutputStream) {
        os.write(0x21)
        os.write(0xF9)
        os.write(4)
        os.write(0) // disposal yok, saydamlık yok
        writeShort(os, delayCs)
        os.write(0)
        os.write(0)
    }

    private fun writeImageDescriptor(os: OutputStream, bits: Int) {
        os.write(0x2C)
        writeShort(os, 0)
        writeShort(os, 0)
        writeShort(os, width)
        writeShort(os, height)
        os.write(0x80 or (bits - 1)) // yerel renk tablosu, 2^bits giriş
    }

    // GIF LZW: değişken uzunlukta kodlar (en çok 12 bit), tablo dolunca clear kodu; baytlar
    // 255'lik alt bloklar halinde yazılır.
    private fun writeLzw(os: OutputStream, indices: ByteArray, minCodeSize: Int) {
        os.write(minCodeSize)
        val block = ByteArray(255)
        var blockLen = 0
        var bitBuf = 0
        var bitCount = 0
        fun emit(code: Int, size: Int) {
            bitBuf = bitBuf or (code shl bitCount)
            bitCount += size
            while (bitCount >= 8) {
                block[blockLen++] = (bitBuf and 0xFF).toByte()
                bitBuf = bitBuf ushr 8
                bitCount -= 8
                if (blockLen == 255) {
                    os.write(255)
                    os.write(block, 0, 255)
                    blockLen = 0
                }
            }
        }

        val clearCode = 1 shl minCodeSize
        val endCode = clearCode + 1
        var nextCode = endCode + 1
        var codeSize = minCodeSize + 1
        val table = HashMap<Int, Int>()
        emit(clearCode, codeSize)
        if (indices.isNotEmpty()) {
            var prefix = indices[0].toInt() and 0xFF
            for (i in 1 until indices.size) {
                val k = indices[i].toInt() and 0xFF
                val key = (prefix shl 8) or k
                val found = table[key]
                if (found != null) {
                    prefix = found
                    continue
                }
                emit(prefix, codeSize)
                if (nextCode < 4096) {
                    table[key] = nextCode++
                    if (nextCode > (1 shl codeSize) && codeSize < 12) codeSize++
                } else {
                    emit(clearCode, codeSize)
                    table.clear()
                    nextCode = endCode + 1
                    codeSize = minCodeSize + 1
                }
                prefix = k
            }
            emit(prefix, codeSize)
            // Çözücü son koddan sonra tabloya bir giriş daha ekler; sınıra denk gelirse end kodu bir bit uzar.
            if (nextCode >= (1 shl codeSize) && codeSize < 12) codeSize++
        }
        emit(endCode, codeSize)
        if (bitCount > 0) emit(0, 8 - bitCount)
        if (blockLen > 0) {
            os.write(blockLen)
            os.write(block, 0, blockLen)
        }
        os.write(0)
    }
}
