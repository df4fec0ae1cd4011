/*
 * About two seconds after a metadata change, the duration is reread because it can arrive late. If
 * the captured title is still current and ctrl reports a positive duration, the value is stored in
 * lastDurationMs. The current position is then estimated and the payload is resent. The artwork
 * flags come from artworkConfirmedKey, which handleMetadataArtwork sets.
 */
package com.solletro.android.features.plugins

import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.SystemClock
import android.media.session.MediaController
import android.util.Log
import kotlinx.coroutines.delay

/** Metadata değiştikten ~2sn sonra duration'u tekrar okuyup düzeltir. */
internal suspend fun MediaNotificationService.refreshDurationAfterDelay(
    capturedTitle: String,
    capturedArtist: String,
    capturedAlbum: String,
    ctrl: MediaController,
) {
    delay(2000)
    if (MediaNotificationService.getCurrentTitle() != capturedTitle) return
    // If the duration is missing or zero, the function returns without changing anything.
    val freshDur = ctrl.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.takeIf { it > 0 } ?: return
    lastDurationMs = freshDur
    val pos = ctrl.playbackState?.let {
        if (it.state == PlaybackState.STATE_PLAYING && it.lastPositionUpdateTime > 0)
            // While playing, the reported position is moved forward by the elapsed time multiplied
            // by the speed. Example: a position of 30000 ms, updated 1500 ms ago at speed 2.0,
            // gives 33000 ms.
            it.position + ((SystemClock.elapsedRealtime() - it.lastPositionUpdateTime) * it.playbackSpeed).toLong()
        else it.position
    } ?: 0L
    Log.d("MediaSvc", "Duration düzeltme: ${MediaNotificationService.formatTime(freshDur)}")
    try {
        val ctrl2 = activeController
        // A negative speed is clamped to 0, and the speed defaults to 1.0 when there is no
        // controller or state.
        val speed2 = ctrl2?.playbackState?.playbackSpeed?.coerceAtLeast(0f) ?: 1.0f
        // hasArtwork is true when art was confirmed for this exact key or when any thumbnail is
        // cached. A redraw is requested only for a confirmed key.
        val hasArt = (artworkConfirmedKey == "$capturedTitle|$capturedArtist|$capturedAlbum") || (MediaNotificationService.currentThumbnail != null)
        val doRefresh = (artworkConfirmedKey == "$capturedTitle|$capturedArtist|$capturedAlbum")
        repository.sendNowPlayingFull(
            title = capturedTitle,
            artist = capturedArtist,
            album = capturedAlbum,
            positionMs = pos,
            durationMs = freshDur,
            state = "update",
            speed = speed2,
            hasArtwork = hasArt,
            refreshArtwork = doRefresh,
        )
    } catch (_: Exception) {}
}
