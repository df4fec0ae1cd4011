package com.solletro.android.features.gifstudio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Clears the old media on the device and waits for the deletion to
 * show up, then uploads the GIF as studio.gif, updating the status
 * text with the upload size.
 */
internal suspend fun GifStudioViewModel.uploadGifBytes(gifBytes: ByteArray) {
    coroutineScope {
        // Awaited at once, so deletion and its check always finish before the upload starts.
        val deviceReadyDeferred = async(Dispatchers.IO) {
            awaitDeviceReady()
        }
        deviceReadyDeferred.await()

        // Decimal megabytes, e.g. 2,500,000 bytes shows "2.5 MB"; the separator follows the
        // default locale.
        _uiState.value = _uiState.value.copy(
            generationProgress = "ESP32'ye Yükleniyor (${"%.1f".format(gifBytes.size / 1_000_000.0)} MB)..."
        )
        withContext(Dispatchers.IO) {
            uploadStudioGif(gifBytes)
        }
    }
}
