package com.solletro.android.stickers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Robust WebP animation capture: frame-by-frame sampling + loop detection.
 *
 *   1. Render each sample to a Canvas with a solid background.
 *   2. Compute a signature for every sample.
 *   3. Merge identical consecutive frames (add delay instead).
 *   4. Detect the loop when the first frame's signature comes back, once at least
 *      10 frames and 400 ms have been collected.
 *
 * Returns null if the image is not animated, fewer than two frames were captured,
 * or capturing fails.
 */
internal suspend fun StickerViewModel.captureAnimatedWebPFramesRobust(
    context: Context,
    uri: Uri,
    bgColor: Int
): List<Pair<Bitmap, Int>>? {
    return try {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        // Software allocation keeps frames drawable into the Bitmap-backed Canvas below; hardware
        // bitmaps cannot be drawn there.
        val drawable = ImageDecoder.decodeDrawable(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // A static image yields no frames.
        if (drawable !is AnimatedImageDrawable) return null

        val srcW = drawable.intrinsicWidth
        val srcH = drawable.intrinsicHeight

        val targetSize = 240
        val sampleIntervalMs = 33L   // ~30 fps sampling resolution
        val maxSamples = 180         // safety cap
        val minUniqueFrames = 10
        val minDurationMs = 400L

        // Compute where the animation sits inside the square canvas (center-crop)
        val scale = targetSize.toFloat() / minOf(srcW, srcH).toFloat()
        val drawW = (srcW * scale).toInt()
        val drawH = (srcH * scale).toInt()
        val offsetX = (targetSize - drawW) / 2
        val offsetY = (targetSize - drawH) / 2

        // Transparent bitmap to draw the animation frame onto before scaling
        val animBuffer = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888)
        val animCanvas = Canvas(animBuffer)

        val uniqueFrames = mutableListOf<Pair<Bitmap, Int>>()
        var firstSignature: Long? = null
        // Null means no sample has been taken yet.
        var currentSignature: Long? = null
        var currentFrame: Bitmap? = null
        // Each sample adds one interval, so a 100 ms frame is recorded as 99 or 132 ms.
        var currentDelay = 0L
        var totalDuration = 0L

        // Waits between samples; on cancellation the drawable is stopped and every bitmap released.
        suspend fun delayOrRelease(ms: Long) {
            try {
                delay(ms)
            } catch (e: CancellationException) {
                drawable.stop()
                currentFrame?.recycle()
                uniqueFrames.forEach { it.first.recycle() }
                animBuffer.recycle()
                throw e
            }
        }

        drawable.setBounds(0, 0, srcW, srcH)
        drawable.start()
        delayOrRelease(16) // initial warmup

        fun finalizeCurrentFrame() {
            val bmp = currentFrame ?: return
            val delay = currentDelay.coerceAtLeast(20L)
            uniqueFrames.add(bmp to delay.toInt())
            totalDuration += delay
            currentFrame = null
            currentDelay = 0L
        }

        for (i in 0 until maxSamples) {
            // 1) Draw background
            val frameBmp = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frameBmp)
            canvas.drawColor(bgColor)

            // 2) Draw animation onto cleared transparent buffer
            animCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            drawable.draw(animCanvas)

            // 3) Scale and composite animation frame onto background
            val destRect = Rect(offsetX, offsetY, offsetX + drawW, offsetY + drawH)
            canvas.drawBitmap(animBuffer, null, destRect, null)

            // 4) Compute visual signature
            val sig = computeDenseFrameSignature(frameBmp, targetSize)

            // 5) Merge / detect change
            if (currentSignature == null) {
                // First frame
                firstSignature = sig
                currentSignature = sig
                currentFrame = frameBmp
                currentDelay = sampleIntervalMs
            } else if (sig == currentSignature) {
                // Same as current frame → just add duration
                currentDelay += sampleIntervalMs
                // The repeated sample is dropped; its time goes to the frame already buffered.
                frameBmp.recycle()
            } else {
                // Different frame → check loop
                val firstMatches = firstSignature != null && firstSignature == sig

                // Earlier returns of the first frame's signature are kept as ordinary frames; only
                // after 10 finished frames and 400 ms does it end the capture.
                if (firstMatches && uniqueFrames.size >= minUniqueFrames && totalDuration >= minDurationMs) {
                    // Loop detected! Finalize current buffered frame and stop.
                    finalizeCurrentFrame()
                    // The sample matching the first frame is not kept, so the list ends just
                    // before the animation restarts.
                    frameBmp.recycle()
                    println("StickerVM: Robust dongu tespiti: ${uniqueFrames.size} frame")
                    break
                }

                // Not a loop yet → finalize current buffered frame and start new one
                finalizeCurrentFrame()
                currentSignature = sig
                currentFrame = frameBmp
                currentDelay = sampleIntervalMs
            }

            // No wait after the final sample.
            if (i < maxSamples - 1) {
                delayOrRelease(sampleIntervalMs)
            }
        }

        // Finalize last buffered frame (end-of-sampling, no more frames coming)
        finalizeCurrentFrame()

        drawable.stop()
        animBuffer.recycle()

        // With fewer than two frames the caller gets null, so every collected bitmap is released
        // here.
        if (uniqueFrames.size < 2) {
            uniqueFrames.forEach { it.first.recycle() }
            return null
        }

        println("StickerVM: Robust capture ${uniqueFrames.size} frame (${srcW}x${srcH} -> ${targetSize}x${targetSize}, ~${totalDuration}ms)")
        uniqueFrames
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
