package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Utilitários para processamento de mídia (GIFs, imagens e stickers)
 */
object MediaProcessingUtils {
    /**
     * Gera GIF processado do original com configurações atuais
     */
    suspend fun buildFinalGifBytesForCurrentSettings(
        context: Context,
        uri: Uri,
        useOptimization: Boolean,
        zoom: Float,
        offset: Offset,
        maxBytes: Int? = null,
        onProgress: (String) -> Unit
    ): ByteArray? = withContext(Dispatchers.Default) {
        // Converter Offset de pixels para dp usando a densidade da tela
        val density = context.resources.displayMetrics.density
        // Pixels are divided by density before reaching the processor, e.g. 60 px at density 3.0
        // becomes 20.
        val offsetX = offset.x / density
        val offsetY = offset.y / density
        
        // Zoom within 0.01 of 1 and pan of at most 1 raw pixel count as untouched, so tiny gesture
        // jitter still keeps the original bytes.
        val transformApplied = abs(zoom - 1f) > 0.01f || abs(offset.x) > 1f || abs(offset.y) > 1f
        // Sem otimização nem transformação, usar os bytes originais se couberem no limite
        val shouldUseOriginalGif = !useOptimization && !transformApplied

        if (shouldUseOriginalGif) {
            // A null stream or a read error yields null, which falls through to re-encoding
            // instead of failing.
            val originalBytes = try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (_: Exception) {
                null
            }
            // A null maxBytes means no size limit. An oversized original is re-encoded even with
            // no optimization or transform.
            if (originalBytes != null && (maxBytes == null || originalBytes.size <= maxBytes)) {
                return@withContext originalBytes
            }
        }

        // Demais casos (transformação, otimização ou original grande demais): aplicar via GifProcessor
        val result = GifProcessor.processGif(
            context = context,
            uri = uri,
            pingPong = false,
            zoom = zoom,
            panX = offsetX,
            panY = offsetY,
            maxFileSizeOverride = maxBytes,
            onProgress = onProgress
        )
        // Null when processing fails. The original bytes are never returned as a fallback here.
        result?.data
    }
    
    /**
     * Gera imagem estática processada do original com configurações atuais
     */
    suspend fun buildFinalImageJpegBytesForCurrentSettings(
        context: Context, uri: Uri, zoom: Float, offset: Offset, rotation: Int
    ): ByteArray? = withContext(Dispatchers.Default) {
        val density = context.resources.displayMetrics.density
        val offsetX = offset.x / density
        val offsetY = offset.y / density
        // Rotation is passed through unchanged, without the density conversion applied to the
        // offsets.
        com.solletro.android.upload.ImageProcessor.toJpegWithTransform(
            context = context,
            uri = uri,
            zoom = zoom,
            panX = offsetX,
            panY = offsetY,
            manualRotation = rotation
        )
    }
    
    /**
     * Gera sticker processado do original com configurações atuais
     */
    suspend fun buildFinalStickerBytesForCurrentSettings(
        context: Context,
        uri: Uri,
        zoom: Float,
        offset: Offset,
        backgroundColor: Int,
        onProgress: (String) -> Unit
    ): ByteArray? = withContext(Dispatchers.Default) {
        val density = context.resources.displayMetrics.density
        val offsetX = offset.x / density
        val offsetY = offset.y / density
        // Stickers are always re-encoded, with no size limit passed, over the chosen background.
        val result = GifProcessor.processGif(
            context = context,
            uri = uri,
            pingPong = false,
            zoom = zoom,
            panX = offsetX,
            panY = offsetY,
            backgroundColor = backgroundColor,
            onProgress = onProgress
        )
        result?.data
    }
}
