package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun UploadViewModel.uploadGifFromUri(
    scope: CoroutineScope,
    context: Context, uri: Uri,
    filename: String, speed: Int, loopMode: Int
) {
    // Deletion runs alongside reading and checking. Each early rejection below cancels it before
    // throwing.
    val deleteDeferred = scope.async { deleteAndVerify() }
    setUploading("Orijinal dosya okunuyor...")
    val gifBytes = try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        null
    }

    if (gifBytes == null) {
        deleteDeferred.cancel()
        throw Exception("Dosya okunamadı!")
    }

    val validation = GifFormatValidator.validate(
        gifBytes,
        65535
    )
    if (!validation.isValid) {
        deleteDeferred.cancel()
        throw Exception(validation.reason)
    }

    if (gifBytes.size > 1700000L) {
        deleteDeferred.cancel()
        throw Exception(
            "GIF çok büyük (${gifBytes.size / 1024}KB)!\n" +
                    "GIF açılamadı."
        )
    }

    // GIF header'dan çözünürlük kontrolü (width/height little-endian 2 byte)
    if (gifBytes.size >= 10) {
        // Example: bytes 6–7 of 0x40, 0x01 give 0x40 | (0x01 << 8) = 320, which is rejected.
        val gifWidth = (gifBytes[6].toInt() and 0xFF) or
                ((gifBytes[7].toInt() and 0xFF) shl 8)
        val gifHeight = (gifBytes[8].toInt() and 0xFF) or
                ((gifBytes[9].toInt() and 0xFF) shl 8)
        if (gifWidth > 240 ||
            gifHeight > 240
        ) {
            deleteDeferred.cancel()
            throw Exception(
                "GIF çözünürlüğü çok büyük (${gifWidth}×${gifHeight})!\n" +
                        "ESP32 ekranı 240×240 pikseldir.\n" +
                        "Lütfen 'Optimize' modunu açarak gönderin."
            )
        }
    }

    // Upload starts only after the deletion finishes. A failure in deleteAndVerify is rethrown
    // here.
    deleteDeferred.await()
    _uploadState.value = UploadScreenState.Uploading(
        "Orijinal Yükleniyor (${gifBytes.size / 1024}KB)..."
    )
    setUploading(
        "Orijinal Yukleniyor (${gifBytes.size / 1024}KB)...",
        TimedProgressInfo(
            estimateTransferDurationMs(
                UploadTransferProfile.GIF,
                gifBytes.size
            )
        )
    )

    deviceRepository.uploadGifFileOnly(gifBytes, filename, speed, loopMode)
    // Status polling is told the uploaded byte count.
    pollGifStatusUntilReady(gifBytes.size)
    _uploadState.value = UploadScreenState.Success
}
