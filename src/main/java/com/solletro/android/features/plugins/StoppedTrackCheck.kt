/*
 * Confirms a stop after four seconds, reporting it only while the same track stays current and
 * playback remains stopped or absent.
 */
package com.solletro.android.features.plugins

import android.media.session.PlaybackState
import android.util.Log
import kotlinx.coroutines.delay

/** STATE_STOPPED sonrası 4sn beklenir; hâlâ aynı şarkı ve durmuş durumdaysa durduruldu bildirilir. */
internal suspend fun MediaNotificationService.stopIfStillSameTrack(titleAtStop: String) {
    delay(4_000)
    // A track change during the wait skips the report.
    if (MediaNotificationService.currentTitle == titleAtStop) {
        val s = activeController?.playbackState?.state
        // A null controller or state leaves s null, so nothing is reported.
        if (s == PlaybackState.STATE_STOPPED || s == PlaybackState.STATE_NONE) {
            Log.d(
                "MediaSvc",
                "STATE_STOPPED → durduruldu (sarki: $titleAtStop)"
            )
            lastTitle = ""
            emptyScansCount = 0
            notifyStopped()
        }
    }
}
