/*
 * Re-sends the current track's playback position twice, 2 s and then 6 s later, unless the title
 * changes in between. Each round estimates the live position from the controller's last report,
 * elapsed time and speed. It then pushes it through the repository with the duration and artwork
 * flags.
 */
package com.solletro.android.features.plugins

import android.os.SystemClock
import android.util.Log
import com.solletro.android.features.plugins.MediaNotificationService.Companion.currentAlbum
import com.solletro.android.features.plugins.MediaNotificationService.Companion.currentArtist
import com.solletro.android.features.plugins.MediaNotificationService.Companion.currentThumbnail
import com.solletro.android.features.plugins.MediaNotificationService.Companion.currentTitle
import com.solletro.android.features.plugins.MediaNotificationService.Companion.formatTime
import kotlinx.coroutines.delay

internal suspend fun MediaNotificationService.resyncPlaybackPosition(capturedTitle: String) {
    for (waitMs in listOf(2000L, 6000L)) {
        delay(waitMs)
        // A changed title means another track is playing, so the whole resync stops rather than
        // skipping a round.
        if (currentTitle != capturedTitle) return // sarkı değişti
        // With no controller or state this round is skipped, but the next wait still runs.
        val st = activeController?.playbackState ?: continue
        val sp = st.playbackSpeed.coerceAtLeast(0f)
        val lastUpd = st.lastPositionUpdateTime
        val pos =
                if (sp > 0f && lastUpd > 0L) {
                    // Example: position 30000 ms reported 1500 ms ago at speed 2.0 gives 30000 +
                    // 3000 = 33000 ms.
                    val diff = SystemClock.elapsedRealtime() - lastUpd
                    (st.position + (diff * sp).toLong()).coerceAtLeast(0L)
                } else st.position
        // A missing or non-positive metadata duration falls back to lastDurationMs.
        val dur = activeController?.metadata
                ?.getLong(android.media.MediaMetadata.METADATA_KEY_DURATION)
                ?.takeIf { it > 0L } ?: lastDurationMs
        // A failed send is ignored, so the second round still runs.
        try {
            val confirmKey = "$currentTitle|$currentArtist|$currentAlbum"
            // Artwork counts as confirmed only when the stored key matches the current title,
            // artist and album.
            val isArtConfirmed = artworkConfirmedKey == confirmKey
            repository.sendNowPlayingFull(
                    currentTitle,
                    currentArtist,
                    currentAlbum,
                    pos,
                    dur,
                    "tick",
                    sp, isArtConfirmed || currentThumbnail != null, isArtConfirmed
            )
            Log.d("MediaSvc", "[PhoneMedia] pozisyon resync pos=${formatTime(pos)}")
        }
        catch (e: Exception) {}
    }
}
