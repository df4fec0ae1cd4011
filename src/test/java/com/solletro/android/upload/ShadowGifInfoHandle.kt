/*
 * Each openByteArray decodes the whole GIF up front, keeps it in a map under a new counter value
 * and returns that value as the handle. For a freed or unknown handle the getters answer 0 and
 * renderFrame answers -1. seekToFrame and renderFrame share each GIF's current index, so what
 * renderFrame draws depends on the calls before it.
 */
package com.solletro.android.upload

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Hosts android-gif-drawable's native decoder under Robolectric: GifInfoHandle's natives are
 * answered from frames the JDK's GIF reader decodes and composes (frame offsets and disposal), so
 * GifDrawable and the code after it run for real. Registered in robolectric.properties.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
class ShadowGifInfoHandle {
    /**
     * Every frame is kept as full-canvas ARGB pixels already composed over the earlier ones, so
     * frames[i] is the whole picture for step i.
     */
    private class Gif(val width: Int, val height: Int, val frames: List<IntArray>, val delays: List<Int>) {
        var current = 0
    }

    companion object {
        private val open = ConcurrentHashMap<Long, Gif>()
        /**
         * Handles start at 1 and only grow, so 0 is never handed out and a freed handle is not
         * reused.
         */
        private val nextPtr = AtomicLong(1)

        @JvmStatic @Implementation
        fun __staticInitializer__() = Unit // the native library is not loaded

        @JvmStatic @Implementation
        fun openByteArray(bytes: ByteArray): Long {
            // 13 bytes is the 6-byte signature plus the 7-byte logical screen descriptor, whose
            // size fields decode reads; only the GIF part of the signature is checked.
            if (bytes.size < 13 || String(bytes, 0, 3, Charsets.US_ASCII) != "GIF") throw IOException("not a GIF")
            val ptr = nextPtr.getAndIncrement()
            open[ptr] = decode(bytes)
            return ptr
        }

        @JvmStatic @Implementation fun getWidth(ptr: Long): Int = open[ptr]?.width ?: 0
        @JvmStatic @Implementation fun getHeight(ptr: Long): Int = open[ptr]?.height ?: 0
        @JvmStatic @Implementation fun getNumberOfFrames(ptr: Long): Int = open[ptr]?.frames?.size ?: 0
        @JvmStatic @Implementation fun getFrameDuration(ptr: Long, index: Int): Int = open[ptr]?.delays?.get(index) ?: 0
        @JvmStatic @Implementation fun getDuration(ptr: Long): Int = open[ptr]?.delays?.sum() ?: 0
        @JvmStatic @Implementation fun getCurrentFrameIndex(ptr: Long): Int = open[ptr]?.current ?: 0
        @JvmStatic @Implementation fun free(ptr: Long) { open.remove(ptr) }

        @JvmStatic @Implementation
        fun seekToFrame(ptr: Long, index: Int, bitmap: Bitmap) {
            val gif = open[ptr] ?: return
            // Clamped: -1 shows frame 0 and an index past the end shows the last frame;
            // renderFrame then continues from here.
            gif.current = index.coerceIn(0, gif.frames.lastIndex)
            bitmap.setPixels(gif.frames[gif.current], 0, gif.width, 0, 0, gif.width, gif.height)
        }

        /** Draws the current frame, moves on, and returns the delay before the next one. */
        @JvmStatic @Implementation
        fun renderFrame(ptr: Long, bitmap: Bitmap): Long {
            val gif = open[ptr] ?: return -1
            bitmap.setPixels(gif.frames[gif.current], 0, gif.width, 0, 0, gif.width, gif.height)
            val delay = gif.delays[gif.current]
            // Wraps after the last frame: with 3 frames the sequence is 0, 1, 2, 0.
            gif.current = (gif.current + 1) % gif.frames.size
            return delay.toLong()
        }

        private fun decode(bytes: ByteArray): Gif {
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            reader.input = ImageIO.createImageInputStream(ByteArrayInputStream(bytes))
            // Little-endian 16-bit fields at bytes 6–7 and 8–9; bytes 0x20 0x00 give width 32.
            val width = (bytes[6].toInt() and 0xFF) or ((bytes[7].toInt() and 0xFF) shl 8)
            val height = (bytes[8].toInt() and 0xFF) or ((bytes[9].toInt() and 0xFF) shl 8)
            var canvas = IntArray(width * height)
            val frames = mutableListOf<IntArray>()
            val delays = mutableListOf<Int>()
            for (i in 0 until reader.getNumImages(true)) {
                val image = reader.read(i)
                val root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                val desc = root.getElementsByTagName("ImageDescriptor").item(0) as IIOMetadataNode
                val gce = root.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode?
                val left = desc.getAttribute("imageLeftPosition").toInt()
                val top = desc.getAttribute("imageTopPosition").toInt()
                val disposal = gce?.getAttribute("disposalMethod") ?: "none"
                // restoreToPrevious must get back the canvas as it was before this frame is drawn,
                // so it is copied now.
                val before = if (disposal == "restoreToPrevious") canvas.copyOf() else null
                for (y in 0 until image.height) for (x in 0 until image.width) {
                    val cx = left + x
                    val cy = top + y
                    val argb = image.getRGB(x, y)
                    // Pixels outside the logical screen are skipped, and fully transparent ones
                    // keep what earlier frames drew.
                    if (cx < width && cy < height && (argb ushr 24) != 0) canvas[cy * width + cx] = argb
                }
                // The snapshot is taken before disposal, so the stored frame shows this frame
                // drawn over its predecessors.
                frames.add(canvas.copyOf())
                // Delays are in hundredths of a second: delayTime 12 becomes 120 ms, and a missing
                // or unparsable value becomes 100 ms.
                delays.add((gce?.getAttribute("delayTime")?.toIntOrNull() ?: 10) * 10)
                when (disposal) {
                    "restoreToBackgroundColor" -> for (y in top until minOf(height, top + image.height))
                        // Only this frame's rectangle, clipped to the screen, is cleared to 0,
                        // which is fully transparent.
                        for (x in left until minOf(width, left + image.width)) canvas[y * width + x] = 0
                    "restoreToPrevious" -> canvas = before!!
                }
            }
            return Gif(width, height, frames, delays)
        }
    }
}
