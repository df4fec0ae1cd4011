/*
 * Records a user-picked GIF as the prepared upload in UI state, resolving its size and display
 * name and clearing earlier messages. A failure leaves the prepared fields as they were and sets
 * only errorMessage.
 */
package com.solletro.android.features.gifstudio

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GifStudioViewModel.prepareGifForManualUpload(
    context: Context,
    uri: Uri,
    name: String?,
    sizeBytes: Long?,
    source: String,
) {
    try {
        // Only query the content resolver when the caller did not know the size
        val originalSizeBytes = sizeBytes ?: withContext(Dispatchers.IO) {
            // The size stays null when no descriptor opens or its reported length is negative,
            // meaning unknown.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }?.takeIf { it >= 0L }
        }
        // A blank given name falls back to the URI's last path segment, then to a fixed default.
        val resolvedName = name
            ?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "selected.gif"

        _uiState.value = _uiState.value.copy(
            preparedGifUri = uri,
            preparedGifName = resolvedName,
            preparedGifSizeBytes = originalSizeBytes,
            preparedGifSource = source,
            successMessage = null,
            errorMessage = null,
        )
    } catch (e: Exception) {
        e.printStackTrace()
        _uiState.value = _uiState.value.copy(errorMessage = "GIF hazirlanamadi: ${e.message}")
    }
}
