package com.solletro.android.stickers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Animasyonlu WebP'yi frame listesine yakalar.
 * Döngüyü yakalamak için ilk frame'i referans alır:
 * - İlk 3 frame'e kadar her şey eklenir
 * - Sonraki frame'in imzası ilk frame'inkiyle eşleşirse → döngü algılandı, dur
 * Her frame 100ms/10fps sabit hızda yakalanır.
 * Sticker boyutu: 240x240 px
 */
internal suspend fun StickerViewModel.captureAnimatedWebPFrames(
    context: Context,
    uri: Uri,
    bgColor: Int
): List<Pair<Bitmap, Int>>? = withContext(Dispatchers.IO) {
    try {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        // Software allocation is needed because frames are drawn into a bitmap-backed Canvas,
        // which cannot draw hardware bitmaps.
        val drawable = ImageDecoder.decodeDrawable(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        
        if (drawable is AnimatedImageDrawable) {
            val srcW = drawable.intrinsicWidth
            val srcH = drawable.intrinsicHeight
            
            val stickerSize = 240
            // 100ms = 10fps
            val frameDelay = 100L
            val maxFrames = 40 // ~4 saniye (10fps, döngü için yetersizse döngü yakalanmaz)
            
            // Kareye CENTER_CROP ile dolgu: kısa kenar sticker boyutuna ölçeklenir
            val scale = stickerSize.toFloat() / minOf(srcW, srcH)
            // Center-crop example: a 480x320 source gives scale 0.75, so 360x240 is drawn at dx
            // -60, dy 0, and the overflow is clipped.
            val drawW = (srcW * scale).toInt()
            val drawH = (srcH * scale).toInt()
            val dx = (stickerSize - drawW) / 2
            val dy = (stickerSize - drawH) / 2
            
            // WebP frame'i alpha ile compose et: önce tam boyutta canvas'a çiz,
            // sonra ölçeklendirip stickerBmp'e bindir (bg ile)
            val srcBmp = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888)
            val srcCanvas = android.graphics.Canvas(srcBmp)
            
            val frames = mutableListOf<Pair<Bitmap, Int>>()
            
            drawable.setBounds(0, 0, srcW, srcH)
            drawable.start()
            
            // Döngü algılama: ilk frame'in imzası
            var firstFrameHash: Long = 0
            var loopDetected = false
            val minFramesBeforeLoopCheck = 3 // En az bu kadar frame göründükten sonra kontrol et
            
            try {
            // Hızlı başlat: 50ms bekle, sonra frame yakala
            delay(50)
            
            // Frames are sampled by wall-clock timing, not decoded frame index: at most 40
            // samples, about 100 ms apart.
            for (i in 0 until maxFrames) {
                if (loopDetected) break
                
                val stickerBmp = Bitmap.createBitmap(stickerSize, stickerSize, Bitmap.Config.ARGB_8888)
                val stickerCanvas = android.graphics.Canvas(stickerBmp)
                // Filled on each new bitmap so transparent pixels show bgColor.
                stickerCanvas.drawColor(bgColor)
                
                // WebP frame'i alpha ile sticker canvas'a compose et
                // 1. Önce tam boyutta src bitmap'e çiz (alpha korunur, clear background)
                srcCanvas.drawColor(android.graphics.Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR)
                // The CLEAR above stops transparent areas keeping the previous frame's pixels.
                drawable.draw(srcCanvas)
                // 2. Bu src bitmap'i sticker bitmap'e çiz (bg rengin üzerine alpha ile)
                stickerCanvas.drawBitmap(srcBmp, null, Rect(dx, dy, dx + drawW, dy + drawH), null)
                
                // Frame imzasını hesapla
                val frameHash = computeFrameSignature(stickerBmp, stickerSize)
                
                // Frame 0 is always kept and becomes the loop reference; samples 1 and 2 are never
                // compared, so an early repeat does not stop capture.
                if (i == 0) {
                    firstFrameHash = frameHash
                    frames.add(Pair(stickerBmp, frameDelay.toInt()))
                } else if (i >= minFramesBeforeLoopCheck && frameHash == firstFrameHash) {
                    // Döngü algılandı! İlk frame tekrar etti, dur
                    loopDetected = true
                    // The repeat of frame 0 is freed rather than stored, so frame 0 does not
                    // appear twice at the seam.
                    stickerBmp.recycle()
                    println("StickerVM: Döngü tespiti: ${frames.size} frame sonra ilk frame tekrar etti")
                } else {
                    frames.add(Pair(stickerBmp, frameDelay.toInt()))
                }
                
                // Döngü yoksa sonraki frame'i bekle
                if (!loopDetected) {
                    delay(frameDelay)
                }
            }
            } catch (e: Throwable) {
                drawable.stop()
                srcBmp.recycle()
                frames.forEach { it.first.recycle() }
                throw e
            }
            
            drawable.stop()
            srcBmp.recycle()
            
            // 2'den az frame varsa null dön
            if (frames.size < 2) {
                // A single frame is not an animation; its bitmap is freed before returning null.
                frames.forEach { it.first.recycle() }
                return@withContext null
            }
            
            println("StickerVM: ${frames.size} frame yakalandı (${srcW}x${srcH} → ${stickerSize}x${stickerSize})")
            frames
        } else {
            // Still images return null.
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
