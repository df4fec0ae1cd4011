/*
 * Turns an image from a content Uri into a 240x240 upload payload, either JPEG bytes or a
 * header-prefixed RGB565 buffer, and also builds a four-colour test pattern in both formats. Both
 * public transform paths read the EXIF orientation once, then try decoding at smaller and smaller
 * maximum sides, from 2048 down to 720, and move to the next size only after an OutOfMemoryError.
 * renderTransformedBitmap does the shared work: a sampled decode, orientation and manual rotation,
 * then fitting, zooming and panning onto a black 240x240 canvas. Each caller recycles the bitmap
 * it gets back. JPEG output is size-checked and decoded again to confirm it is 240x240 before it
 * is returned.
 */
package com.solletro.android.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.min

object ImageProcessor {

    /**
     * Compresses the pattern at quality 94 and recycles the bitmap in finally, so it is released
     * even if compression throws.
     */
    fun createJpegTestPattern(): ByteArray {
        val bitmap = createColorTestPattern()
        return try {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output)
            output.toByteArray()
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * requireNotNull cannot fail here because createColorTestPattern returns a 240x240 bitmap, the
     * only size bitmapToRaw565Payload accepts.
     */
    fun createRaw565TestPattern(): ByteArray {
        val bitmap = createColorTestPattern()
        return try {
            requireNotNull(bitmapToRaw565Payload(bitmap))
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Fills a 240x240 ARGB_8888 bitmap with four 120-pixel quadrants: red top-left, green
     * top-right, blue bottom-left and white bottom-right, over a white background. The caller owns
     * the bitmap and recycles it.
     */
    private fun createColorTestPattern(): Bitmap {
        val size = 240
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint()

        paint.color = Color.RED
        canvas.drawRect(0f, 0f, size / 2f, size / 2f, paint)
        paint.color = Color.GREEN
        canvas.drawRect(size / 2f, 0f, size.toFloat(), size / 2f, paint)
        paint.color = Color.BLUE
        canvas.drawRect(0f, size / 2f, size / 2f, size.toFloat(), paint)
        paint.color = Color.WHITE
        canvas.drawRect(size / 2f, size / 2f, size.toFloat(), size.toFloat(), paint)
        return bitmap
    }

    /**
     * Decodes in two passes, each on a freshly opened stream because the first pass consumes its
     * stream. Returns null when the second stream cannot be opened or the decoder fails.
     */
    fun decodeSampledBitmapFromUri(
        context: Context,
        uri: Uri,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
        // allocates no pixels.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        options.inDither = true

        var bitmap: Bitmap? = null
        context.contentResolver.openInputStream(uri)?.use { input ->
            bitmap = BitmapFactory.decodeStream(input, null, options)
        }
        return bitmap
    }

    /**
     * Doubles the sample size while both half-dimensions, divided by it, still reach the request.
     * Example: 8000x6000 with a request of 2048 gives halves of 4000x3000. Since 3000/1 >= 2048,
     * the size becomes 2; then 3000/2 = 1500 stops the loop, and the decode comes out at
     * 4000x3000. A 3000x2000 image at 2048 has halves of 1500x1000, which fail at once, so the
     * size stays 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * Delegates with no zoom, pan or manual rotation and keeps the HIGH_QUALITY byte cap.
     */
    fun toJpeg(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int,
        quality: Int
    ): ByteArray? {
        return toJpegWithTransform(context, uri, 1f, 0f, 0f, 0, quality)
    }

    /**
     * Only an OutOfMemoryError moves on to the next, smaller decode side. A null from renderJpeg,
     * or any other exception, ends the loop with that result or with null. Returns null once all
     * four sizes have run out of memory.
     */
    fun toJpegWithTransform(
        context: Context,
        uri: Uri,
        zoom: Float,
        panX: Float,
        panY: Float,
        manualRotation: Int = 0,
        jpegQuality: Int = ImageUploadQuality.HIGH_QUALITY.jpegQuality,
        maxUploadBytes: Int = ImageUploadQuality.HIGH_QUALITY.maxUploadBytes
    ): ByteArray? {
        val exifOrientation = readExifOrientation(context, uri)
        val decodeTargets = intArrayOf(2048, 1440, 1024, 720)

        for (maxDecodeSide in decodeTargets) {
            try {
                return renderJpeg(
                    context = context,
                    uri = uri,
                    exifOrientation = exifOrientation,
                    zoom = zoom,
                    panX = panX,
                    panY = panY,
                    manualRotation = manualRotation,
                    maxDecodeSide = maxDecodeSide,
                    jpegQuality = jpegQuality,
                    maxUploadBytes = maxUploadBytes
                )
            } catch (e: OutOfMemoryError) {
                System.gc()
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        return null
    }

    /**
     * Uses the same retry ladder as toJpegWithTransform but emits the raw RGB565 payload. A failed
     * decode returns null without trying smaller sides.
     */
    fun toRaw565WithTransform(
        context: Context,
        uri: Uri,
        zoom: Float,
        panX: Float,
        panY: Float,
        manualRotation: Int = 0
    ): ByteArray? {
        val exifOrientation = readExifOrientation(context, uri)
        val decodeTargets = intArrayOf(2048, 1440, 1024, 720)

        for (maxDecodeSide in decodeTargets) {
            var bitmap: Bitmap? = null
            try {
                bitmap = renderTransformedBitmap(
                    context = context,
                    uri = uri,
                    exifOrientation = exifOrientation,
                    zoom = zoom,
                    panX = panX,
                    panY = panY,
                    manualRotation = manualRotation,
                    maxDecodeSide = maxDecodeSide
                ) ?: return null
                val payload = bitmapToRaw565Payload(bitmap)
                // The finally block checks isRecycled, so this early recycle does not lead to a
                // second recycle.
                bitmap.recycle()
                return payload
            } catch (e: OutOfMemoryError) {
                System.gc()
                bitmap?.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
                bitmap?.recycle()
                return null
            } finally {
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }

        return null
    }

    /**
     * Renders and then compresses; the rendered bitmap is recycled in finally whether compression
     * succeeds, returns null or throws.
     */
    private fun renderJpeg(
        context: Context,
        uri: Uri,
        exifOrientation: Int,
        zoom: Float,
        panX: Float,
        panY: Float,
        manualRotation: Int,
        maxDecodeSide: Int,
        jpegQuality: Int,
        maxUploadBytes: Int
    ): ByteArray? {
        val outputBitmap = renderTransformedBitmap(
            context = context,
            uri = uri,
            exifOrientation = exifOrientation,
            zoom = zoom,
            panX = panX,
            panY = panY,
            manualRotation = manualRotation,
            maxDecodeSide = maxDecodeSide
        ) ?: return null

        return try {
            compressAndValidate(outputBitmap, jpegQuality, maxUploadBytes)
        } finally {
            outputBitmap.recycle()
        }
    }

    /**
     * Returns a new 240x240 bitmap that the caller must recycle. Every intermediate bitmap is
     * recycled here, and on failure the partly drawn output is recycled before the error is
     * rethrown.
     */
    private fun renderTransformedBitmap(
        context: Context,
        uri: Uri,
        exifOrientation: Int,
        zoom: Float,
        panX: Float,
        panY: Float,
        manualRotation: Int,
        maxDecodeSide: Int
    ): Bitmap? {
        val decoded = decodeSampledBitmapFromUri(context, uri, maxDecodeSide, maxDecodeSide) ?: return null
        var oriented: Bitmap = decoded
        var outputBitmap: Bitmap? = null

        try {
            val orientationMatrix = buildOrientationMatrix(exifOrientation, manualRotation)
            // An identity matrix means no EXIF or manual change, so the decoded bitmap is used as
            // it is, without a copy.
            if (!orientationMatrix.isIdentity) {
                oriented = Bitmap.createBitmap(
                    decoded,
                    0,
                    0,
                    decoded.width,
                    decoded.height,
                    orientationMatrix,
                    true
                ).also { transformed ->
                    if (transformed != decoded) {
                        // Recycled only when createBitmap made a new bitmap. If it returned its
                        // input, decoded lives on as oriented and is freed in finally.
                        decoded.recycle()
                    }
                }
            }

            val targetDimension = 240
            outputBitmap = Bitmap.createBitmap(targetDimension, targetDimension, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            // Black shows wherever the scaled image does not cover the square, such as letterbox
            // bands or areas exposed by panning.
            canvas.drawColor(Color.BLACK)

            val bitmap = oriented
            val srcW = bitmap.width.toFloat()
            val srcH = bitmap.height.toFloat()
            val dstW = targetDimension.toFloat()
            val dstH = targetDimension.toFloat()
            // baseScale fits the whole image inside the square. Example: 1440x1080 gives
            // min(0.1667, 0.2222) = 0.1667, which yields a 240x180 image centred with dy = 30.
            val baseScale = min(dstW / srcW, dstH / srcH)
            val cleanZoom = zoom.coerceAtLeast(0.1f)

            // The order matters: fit and centre first, then zoom about the square's centre
            // (120,120), then pan, so panX and panY are output pixels that zoom does not scale. A
            // zoom below 0.1 is clamped to 0.1.
            val matrix = Matrix().apply {
                postScale(baseScale, baseScale)
                val dx = (dstW - srcW * baseScale) / 2f
                val dy = (dstH - srcH * baseScale) / 2f
                postTranslate(dx, dy)
                postScale(cleanZoom, cleanZoom, dstW / 2f, dstH / 2f)
                postTranslate(panX, panY)
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
            canvas.drawBitmap(bitmap, matrix, paint)
            return outputBitmap
        } catch (e: Throwable) {
            outputBitmap?.recycle()
            throw e
        } finally {
            // oriented is either the decoded bitmap or its transformed copy. Either way it is no
            // longer needed after drawing and is freed here, also when an exception was thrown.
            if (!oriented.isRecycled) {
                oriented.recycle()
            }
        }
    }

    /**
     * Returns the first candidate whose bytes fit under maxUploadBytes and decode back to 240x240,
     * or null. Sample candidate sets: 94 gives {94, 90}; 82 gives {82}, because the set drops the
     * duplicate; 50 gives {70}.
     */
    private fun compressAndValidate(bitmap: Bitmap, jpegQuality: Int, maxUploadBytes: Int): ByteArray? {
        // Try the requested quality first, then back off to 90 if the result exceeds the upload size cap.
        val candidateQualities = linkedSetOf(
            jpegQuality.coerceIn(70, 100),
            if (jpegQuality > 90) 90 else jpegQuality.coerceIn(70, 100)
        )

        for (quality in candidateQualities) {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            val bytes = outputStream.toByteArray()

            if (bytes.size <= maxUploadBytes) {
                // A failure to decode ends the search with null rather than trying the next
                // quality.
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                val valid = decoded.width == 240 &&
                    decoded.height == 240
                decoded.recycle()
                if (valid) {
                    return bytes
                }
            }
        }

        return null
    }

    /**
     * Returns null for any size other than 240x240. The output is a 12-byte header, made of four
     * ASCII tag bytes, four fixed bytes and the payload length 115200 as a little-endian 32-bit
     * value, followed by one little-endian 16-bit RGB565 value per pixel in row order.
     */
    private fun bitmapToRaw565Payload(bitmap: Bitmap): ByteArray? {
        if (bitmap.width == 240 && bitmap.height == 240) {
            val payloadLength = 240 * 240 * 2
            val headerSize = 12
            val output = ByteArray(payloadLength + headerSize)
            output[0] = 'G'.code.toByte()
            output[1] = 'T'.code.toByte()
            output[2] = '5'.code.toByte()
            output[3] = '6'.code.toByte()
            output[4] = 0xF0.toByte()
            output[5] = 0x00
            output[6] = 0xF0.toByte()
            output[7] = 0x00
            output[8] = (payloadLength and 0xFF).toByte()
            output[9] = ((payloadLength shr 8) and 0xFF).toByte()
            output[10] = ((payloadLength shr 16) and 0xFF).toByte()
            output[11] = ((payloadLength shr 24) and 0xFF).toByte()

            val pixels = IntArray(240 * 240)
            bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240)
            var dst = headerSize
            for (argb in pixels) {
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                // Keeps the top 5 bits of red, 6 of green and 5 of blue, and drops alpha. Example:
                // r=255, g=128, b=0 gives 0xF800 | 0x0400 | 0 = 0xFC00, written as 0x00 and then
                // 0xFC.
                val rgb565 = ((r and 0xF8) shl 8) or ((g and 0xFC) shl 3) or (b shr 3)
                output[dst] = (rgb565 and 0xFF).toByte()
                output[dst + 1] = ((rgb565 shr 8) and 0xFF).toByte()
                dst += 2
            }
            return output
        }
        return null
    }

    /**
     * A missing stream, a missing tag or any read failure yields ORIENTATION_NORMAL, which
     * produces no EXIF transform.
     */
    private fun readExifOrientation(context: Context, uri: Uri): Int {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    /**
     * Applies the EXIF correction first and then the manual rotation on top of it, so both land in
     * one matrix and one createBitmap call.
     */
    private fun buildOrientationMatrix(
        exifOrientation: Int,
        manualRotation: Int
    ): Matrix {
        val matrix = Matrix()

        when (exifOrientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> Unit
        }

        // Maps any integer into 0..359, including negatives: -90 gives ((-90) + 360) % 360 = 270,
        // and 450 gives 90.
        val normalizedManualRotation = ((manualRotation % 360) + 360) % 360
        if (normalizedManualRotation != 0) {
            matrix.postRotate(normalizedManualRotation.toFloat())
        }

        return matrix
    }
}
