/*
 * Normalizes raw notification fields into a NotificationPreviewModel and turns icons into small
 * JPEG byte arrays. build cleans each text field with clean, clamps the duration and the size and
 * style indices, and stores iconBytes unchanged. Icons go from Drawable to bitmap in
 * drawableToBitmap, then iconBytesFromBitmap scales them to a square and compresses them. Each
 * step recycles only the bitmaps it created itself.
 */
package com.solletro.android.features.plugins

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

object NotificationPayloadBuilder {
    private const val MAX_APP_NAME = 24
    private const val MAX_TITLE = 42
    private const val MAX_TEXT = 96

    fun build(
        appName: String,
        title: String,
        text: String,
        packageName: String,
        durationMs: Long,
        notifSize: Int,
        notifStyle: Int,
        iconBytes: ByteArray? = null
    ): NotificationPreviewModel {
        // If the cleaned app name is blank, the cleaned package name is used instead, so "  " with
        // package "com.x.y" gives "com.x.y".
        val safeAppName = clean(appName, MAX_APP_NAME).ifBlank { clean(packageName, MAX_APP_NAME) }
        val safeTitle = clean(title, MAX_TITLE)
        val safeText = clean(text, MAX_TEXT)
        val safePackage = packageName.trim()
        // Keeps display time between one and fifteen seconds, so 500 becomes 1000 and 20000
        // becomes 15000.
        val safeDuration = durationMs.coerceIn(1000, 15000)
        // Size and style are clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
        return NotificationPreviewModel(
            appName = safeAppName,
            title = safeTitle,
            text = safeText,
            packageName = safePackage,
            durationMs = safeDuration,
            notifSize = notifSize.coerceIn(0, 2),
            notifStyle = notifStyle.coerceIn(0, 2),
            iconBytes = iconBytes
        )
    }

    /**
     * Scales to a size-by-size square whatever the aspect ratio, with filtering, then encodes as
     * JPEG at quality 90.
     */
    fun iconBytesFromBitmap(src: Bitmap, size: Int = 48): ByteArray {
        val scaled = Bitmap.createScaledBitmap(src, size, size, true)
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
            // createScaledBitmap can return src itself when no scaling is needed, so only a
            // distinct copy is recycled and src stays with the caller.
            if (scaled !== src) scaled.recycle()
            out.toByteArray()
        }
    }

    /**
     * Returns null for a null drawable.
     */
    fun iconBytesFromDrawable(drawable: Drawable?, size: Int = 48): ByteArray? {
        val bitmap = drawableToBitmap(drawable, size) ?: return null
        return try {
            iconBytesFromBitmap(bitmap, size)
        } finally {
            // This bitmap was created here, so it is freed even if encoding throws.
            bitmap.recycle()
        }
    }

    private fun drawableToBitmap(drawable: Drawable?, size: Int): Bitmap? {
        if (drawable == null) return null
        // A drawable that reports no intrinsic size (-1) falls back to size, so the bitmap never
        // has zero width.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else size
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else size
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw, or the drawable renders into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Runs of whitespace, newlines included, become one space before truncation, so "a \n\n b"
     * becomes "a b" and maxChars counts the collapsed characters.
     */
    private fun clean(input: String, maxChars: Int): String {
        return input
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(maxChars)
    }
}
