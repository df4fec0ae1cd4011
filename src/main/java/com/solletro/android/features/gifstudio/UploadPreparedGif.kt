/*
 * Sends a prepared GIF either to a friend or to the device, and records the outcome in the view
 * model's UI state. The bytes are read from the URI on the IO dispatcher. A non-blank friend ID
 * selects the friend path; otherwise the device repository uploads the bytes. Any exception ends
 * in an error message.
 */
package com.solletro.android.features.gifstudio

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GifStudioViewModel.uploadPreparedGif(
    friendUserId: String,
    context: Context,
    preparedGifUri: Uri,
    preparedGifName: String
) {
    try {
        // Read bytes from uri
        val gifBytes = withContext(Dispatchers.IO) {
            // A null stream throws here, so the outer catch reports that the file could not be
            // read.
            context.contentResolver.openInputStream(preparedGifUri)?.use { it.readBytes() }
                ?: throw Exception("Dosya okunamadı")
        }

        // If sending to friend, just upload directly without capacity checks
        if (friendUserId.isNotBlank()) {
            val friends = friendRepository.loadFriends()
            // An ID missing from the loaded list throws before anything is sent.
            val friend = friends.find { it.friendUserId == friendUserId } ?: throw Exception("Arkadaş bulunamadı")
            friendRepository.sendGif(friend, gifBytes)
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                successMessage = "GIF başarıyla arkadaşınıza gönderildi!",
                preparedGifUri = null,
                preparedGifName = null,
                preparedGifSizeBytes = null,
                preparedGifSource = null
            )
            // Returning here skips the device upload.
            return
        }

        // Refresh capacity before upload; a failure here does not stop the upload
        try {
            withContext(Dispatchers.IO) { deviceRepository.getDeviceStats() }
        } catch (e: Exception) {}

        // Start device upload
        withContext(Dispatchers.IO) {
            deviceRepository.uploadGif(gifBytes, preparedGifName, 100, 0)
        }

        _uiState.value = _uiState.value.copy(
            isLoading = false,
            successMessage = "GIF başarıyla ESP32'ye yüklendi!",
            preparedGifUri = null,
            preparedGifName = null,
            preparedGifSizeBytes = null,
            preparedGifSource = null
        )
    } catch (e: Exception) {
        e.printStackTrace()
        // Unlike both success paths, this keeps the prepared GIF fields in state.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            errorMessage = "Gönderim başarısız: ${e.message}"
        )
    }
}
