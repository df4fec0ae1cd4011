package com.solletro.android.features.gifstudio

import com.solletro.shared.data.remote.DeviceStats
import kotlinx.coroutines.delay

/**
 * Deletes the media on the device, then waits until the filesystem
 * reflects the deletion. A stats snapshot is taken before the delete;
 * afterwards /status is polled every 600 ms for up to 5 s. The deletion
 * counts as confirmed once used bytes are below 100000 or have dropped
 * by more than 50000 since the snapshot. Failed polls are ignored and
 * the function returns after the time limit either way.
 */
internal suspend fun GifStudioViewModel.awaitDeviceReady() {
    _uiState.value = _uiState.value.copy(generationProgress = "Eski medya siliniyor...")
    // If the snapshot fails, statsBefore is null and only the absolute 100000 threshold can
    // confirm the deletion.
    val statsBefore: DeviceStats? = try {
        deviceRepository.getDeviceStats()
    } catch (_: Exception) { null }
    // Not wrapped in try, so a failed delete propagates and skips polling.
    deviceRepository.deleteMedia()

    _uiState.value = _uiState.value.copy(generationProgress = "Silme doğrulanıyor...")
    val start = System.currentTimeMillis()
    while (System.currentTimeMillis() - start < 5000L) {
        // The delay runs before each poll, so the first check comes at 600 ms and at most about
        // nine polls fit in 5 s.
        delay(600)
        try {
            val stats = deviceRepository.getDeviceStats()
            val confirmed = stats.fs_used < 100_000 ||
                (statsBefore != null && statsBefore.fs_used - stats.fs_used > 50_000)
            if (confirmed) break
        } catch (_: Exception) {
            // keep polling until the time limit
        }
    }
}
