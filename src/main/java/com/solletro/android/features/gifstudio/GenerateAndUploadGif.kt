package com.solletro.android.features.gifstudio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the GIF, then sends it to the friend or uploads it to the device. This only ever clears
 * isGenerating and never sets it.
 */
suspend fun GifStudioViewModel.generateAndUploadGif(
    friendUserId: String,
    currentState: GifStudioState,
) {
    try {
        // Frame encoding runs on the Default dispatcher, off the caller's thread.
        val gifBytes = withContext(Dispatchers.Default) {
            createGifBytes(
                currentState.elements,
                currentState.bgColor,
                currentState.bgAnimationType,
                currentState.frameCount,
                currentState.delayMs,
                currentState.viewportScale,
                currentState.viewportPanX,
                currentState.viewportPanY
            )
        }

        // A blank friend id means the GIF goes to the user's own device
        if (friendUserId.isNotBlank()) {
            _uiState.value = _uiState.value.copy(
                generationProgress = "GIF arkadaşınıza gönderiliyor...",
            )
            // An id missing from the loaded list throws, which the catch below turns into an error
            // message.
            val friends = friendRepository.loadFriends()
            val friend = friends.firstOrNull { it.friendUserId == friendUserId }
                ?: throw Exception("Arkadaş bulunamadı")
            friendRepository.sendGif(friend, gifBytes)

            _uiState.value = _uiState.value.copy(
                isGenerating = false,
                successMessage = "GIF başarıyla üretildi ve arkadaşınıza gönderildi!",
            )
        } else {
            uploadGifBytes(gifBytes)

            _uiState.value = _uiState.value.copy(
                isGenerating = false,
                successMessage = "GIF başarıyla üretildi ve ESP32'ye yüklendi!",
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure, including an unknown friend, clears loading and shows the exception
        // message.
        _uiState.value = _uiState.value.copy(
            isGenerating = false,
            errorMessage = "GIF üretimi veya gönderimi başarısız oldu: ${e.message}",
        )
    }
}
