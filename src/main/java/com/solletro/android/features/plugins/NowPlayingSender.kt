package com.solletro.android.features.plugins

import com.solletro.shared.domain.repository.DeviceRepository

/**
 * A paused state is sent as the "pause" event, otherwise as "tick".
 */
internal suspend fun MediaNotificationService.sendNowPlaying(
    pos: Long,
    paused: Boolean,
    sp: Float,
    artKnown: Boolean,
    artReady: Boolean
) {
    // Send failures are swallowed, so a failed update never reaches the caller.
    try {
        val repo: DeviceRepository = repository
        repo.sendNowPlayingFull(
            MediaNotificationService.currentTitle,
            MediaNotificationService.currentArtist,
            MediaNotificationService.currentAlbum,
            pos,
            lastDurationMs,
            if (paused) "pause" else "tick",
            sp,
            artKnown,
            artReady,
        )
    } catch (e: Exception) {
        // Gönderim hataları yok sayılır
    }
}
