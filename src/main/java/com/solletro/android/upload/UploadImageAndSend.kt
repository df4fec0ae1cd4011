package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun UploadViewModel.uploadImageAndSend(
    scope: CoroutineScope,
    quality: ImageUploadQuality,
    context: Context,
    imageUri: Uri,
    zoomLevel: Float,
    panOffsetX: Float,
    panOffsetY: Float,
    rotationAngle: Int,
) {
    // The readiness wait runs on IO while the image is processed, so the two delays overlap.
    val preWake = scope.async(Dispatchers.IO) { waitForImageUploadReady() }
    _uploadState.value = UploadScreenState.Uploading("Resim işleniyor...")

    var effectiveQuality = quality
    var imageBytes = processImageForUpload(
        context = context,
        imageUri = imageUri,
        zoomLevel = zoomLevel,
        panOffsetX = panOffsetX,
        panOffsetY = panOffsetY,
        rotationAngle = rotationAngle,
        quality = effectiveQuality,
    )

    // Only raw565 gets fallbacks: HIGH_QUALITY, then SMALL_FILE. Any other quality that yields
    // null goes straight to the error.
    if (imageBytes == null && effectiveQuality.raw565) {
        effectiveQuality = ImageUploadQuality.HIGH_QUALITY
        imageBytes = processImageForUpload(
            context = context,
            imageUri = imageUri,
            zoomLevel = zoomLevel,
            panOffsetX = panOffsetX,
            panOffsetY = panOffsetY,
            rotationAngle = rotationAngle,
            quality = effectiveQuality,
        )
        if (imageBytes == null) {
            effectiveQuality = ImageUploadQuality.SMALL_FILE
            imageBytes = processImageForUpload(
                context = context,
                imageUri = imageUri,
                zoomLevel = zoomLevel,
                panOffsetX = panOffsetX,
                panOffsetY = panOffsetY,
                rotationAngle = rotationAngle,
                quality = effectiveQuality,
            )
        }
    }

    // Cancel the readiness wait so it does not outlive the abandoned upload.
    val finalImageBytes = imageBytes ?: run {
        preWake.cancel()
        throw Exception("Image upload failed. Please try a smaller image.")
    }
    // Sending waits for readiness, and a failure there propagates from this call.
    preWake.await()

    _uploadState.value = UploadScreenState.Uploading("Resim Yükleniyor...")
    setUploading(
        "Resim yukleniyor (${finalImageBytes.size / 1024}KB)...",
        TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.IMAGE, finalImageBytes.size)),
    )
    withContext(Dispatchers.IO) {
        // Pass effectiveQuality rather than quality, so the sender matches the format the bytes
        // were produced in.
        sendPreparedImage(effectiveQuality, finalImageBytes)
    }

    _uploadState.value = UploadScreenState.Success
}
