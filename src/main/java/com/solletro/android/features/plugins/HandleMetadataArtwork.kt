/*
 * Attaches cover art to the now-playing payload once a track's metadata has been handled. It waits
 * for metadataJob, then polls the active controller for artwork while the captured title is still
 * current. It reuses a thumbnail cached by title and artist, or builds and caches one. Unless the
 * track has changed, it uploads the thumbnail, records artworkConfirmedKey and resends the full
 * payload so the display redraws with artwork. On a non-cancellation error it sends the payload
 * without artwork instead.
 */
package com.solletro.android.features.plugins

import android.graphics.Bitmap
import android.media.session.MediaController
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Metadata değişiminde beklenen cover art'ı çekip thumbnail yükler, ESP payload'ını günceller. */
internal suspend fun MediaNotificationService.handleMetadataArtwork(
    metadataJob: Job,
    art: Bitmap?,
    capturedTitle: String,
    capturedArtist: String,
    capturedAlbum: String,
    pos: Long,
    dur: Long,
    capturedPos: Long,
    capturedDur: Long,
    capturedSpeed: Float,
    ctrl: MediaController,
) {
    // Artwork work starts only after metadataJob finishes; join returns even if that job was
    // cancelled.
    metadataJob.join()
    var artToProcess: Bitmap? = art
    // Art hâlâ gelmemişse kısa polling ile tekrar dene
    var retryCount = 0
    // The loop makes at most 10 tries at 800 ms each, about 8 s in the worst case. It stops early
    // once the current title differs from capturedTitle, so art is never fetched for a track that
    // has been replaced.
    while (artToProcess == null && retryCount < 10 && MediaNotificationService.getCurrentTitle() == capturedTitle) {
        delay(800)
        val currentController = activeController
        // Metadata is read from activeController, which may differ from ctrl, but the artwork is
        // resolved with ctrl's package name.
        artToProcess = currentController?.metadata?.let { resolveArtwork(it, ctrl.packageName) }
        retryCount++
    }
    if (artToProcess == null) return
    try {
        // The cache key is title and artist only, so tracks with the same title and artist on
        // different albums share one thumbnail.
        var thumb = MediaNotificationService.getCachedThumbnail(capturedTitle, capturedArtist)
        if (thumb != null) {
            Log.d("MediaSvc", "Thumbnail önbellekten: '$capturedTitle'")
        } else {
            thumb = buildThumbnailWithOverlay(artToProcess, pos, dur)
            MediaNotificationService.cacheThumbnail(capturedTitle, capturedArtist, thumb)
        }
        // Şarkı değiştiyse upload'u atla
        if (MediaNotificationService.getCurrentTitle() != capturedTitle) {
            Log.d("MediaSvc", "Art upload iptal — şarkı değişti: '$capturedTitle' → '${MediaNotificationService.getCurrentTitle()}'")
            return
        }
        repository.uploadNowPlayingArt(thumb, "$capturedTitle|$capturedArtist|$capturedAlbum")
        // refreshDurationAfterDelay compares against this exact title|artist|album string to
        // decide the artwork flags it sends.
        artworkConfirmedKey = "$capturedTitle|$capturedArtist|$capturedAlbum"
        Log.d("MediaSvc", "[PhoneMedia] uploaded artwork bytes=${thumb.size}")
        // Art upload edildikten sonra aynı payload'u tekrarlayıp ESP'nin yeniden çizim yapmasını tetikle
        repository.sendNowPlayingFull(
            title = capturedTitle,
            artist = capturedArtist,
            album = capturedAlbum,
            positionMs = capturedPos,
            durationMs = capturedDur,
            state = "update",
            speed = capturedSpeed,
            hasArtwork = true,
            refreshArtwork = true,
            showProgress = true,
        )
        Log.d("MediaSvc", "[PhoneMedia] forced redraw after artwork")
        verifyNowPlayingStatus(capturedTitle, capturedArtist)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("MediaSvc", "Thumbnail hatası: ${e.message}")
        try {
            // The fallback resends the text-only payload, and any failure here is ignored.
            repository.sendNowPlayingFull(
                title = capturedTitle,
                artist = capturedArtist,
                album = capturedAlbum,
                positionMs = capturedPos,
                durationMs = capturedDur,
                state = "update",
                speed = capturedSpeed,
                hasArtwork = false,
                refreshArtwork = false,
                showProgress = true,
            )
        } catch (_: Exception) {}
    }
}
