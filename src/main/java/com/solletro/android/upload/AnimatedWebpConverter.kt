package com.solletro.android.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import com.solletro.android.stickers.computeFrameSignature
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay

/**
 * Animasyonlu WebP'yi 240×240 GIF'e çevirir. Kareler animasyon oynarken 100 ms aralıkla yakalanır;
 * ilk kare geri geldiğinde (en az 3 kareden sonra) döngü tamamlanmış sayılır. Zoom ve kaydırma
 * önizlemedeki gibi uygulanır, ping-pong'da orta kareler ters sırayla eklenir.
 */
object AnimatedWebpConverter {
    private const val SIZE = 240
    private const val FRAME_DELAY_MS = 100
    private const val MAX_FRAMES = 60

    suspend fun toGif(context: Context, uri: Uri, pingPong: Boolean, zoom: Float, panX: Float, panY: Float): ByteArray {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val drawable = ImageDecoder.decodeDrawable(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        if (drawable !is AnimatedImageDrawable) throw Exception("Animasyonlu WebP çözülemedi.")
        val srcW = drawable.intrinsicWidth
        val srcH = drawable.intrinsicHeight
        // Fitted like the preview, then zoomed about the centre and panned.
        val scale = SIZE.toFloat() / maxOf(srcW, srcH) * zoom.coerceIn(0.1f, 4f)
        val drawW = (srcW * scale).toInt().coerceAtLeast(1)
        val drawH = (srcH * scale).toInt().coerceAtLeast(1)
        val left = ((SIZE - drawW) / 2f + panX).toInt()
        val top = ((SIZE - drawH) / 2f + panY).toInt()

        val srcBmp = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888)
        val srcCanvas = Canvas(srcBmp)
        val frames = mutableListOf<Bitmap>()
        var firstSignature = 0L
        drawable.setBounds(0, 0, srcW, srcH)
        drawable.start()
        delay(50)
        try {
            for (i in 0 until MAX_FRAMES) {
                val frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(frame)
                canvas.drawColor(Color.BLACK)
                srcCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                drawable.draw(srcCanvas)
                canvas.drawBitmap(srcBmp, null, Rect(left, top, left + drawW, top + drawH), null)
                val signature = computeFrameSignature(frame, SIZE)
                if (i == 0) {
                    firstSignature = signature
                } else if (i >= 3 && signature == firstSignature) {
                    frame.recycle()
                    break
                }
                frames.add(frame)
                delay(FRAME_DELAY_MS.toLong())
            }
        } finally {
            drawable.stop()
            srcBmp.recycle()
        }

        val order = if (pingPong && frames.size > 2) frames + frames.subList(1, frames.size - 1).reversed() else frames
        val bos = ByteArrayOutputStream()
        val encoder = GifEncoder()
        encoder.start(bos)
        encoder.setRepeat(0)
        encoder.setSize(SIZE, SIZE)
        encoder.setDelay(FRAME_DELAY_MS)
        order.forEach { encoder.addFrame(it) }
        encoder.finish()
        frames.forEach { it.recycle() }
        return bos.toByteArray()
    }
}
