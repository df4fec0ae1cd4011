package com.solletro.android.upload

/**
 * Uploads a prepared sticker GIF and polls its status until the device reports it ready.
 */
suspend fun UploadViewModel.uploadPreparedSticker(loopMode: Int, bytes: ByteArray, speed: Int) {
    // Every failure, including deletion and polling, ends in the Error state instead of
    // propagating.
    try {
        // Ping-pong (2) is sent to the device as loop mode 0.
        val normalizedLoopMode = if (loopMode == 2) 0 else loopMode
        setUploading("Sticker cihaz için hazırlanıyor...")
        deleteAndVerify()

        setUploading(
            "Sticker yükleniyor (${bytes.size / 1024}KB)...",
            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.STICKER_GIF, bytes.size)),
        )
        deviceRepository.uploadGifFileOnly(bytes, "sticker.gif", speed, normalizedLoopMode)
        // Success is reported only after polling reports that the device is ready.
        pollGifStatusUntilReady(bytes.size)
        _uploadState.value = UploadScreenState.Success
    } catch (e: Exception) {
        _uploadState.value = UploadScreenState.Error(e.message ?: "Sticker yükleme hatası")
    }
}
