/*
 * Copies the title, artist and thumbnail held by MediaNotificationService into Compose states in
 * an endless loop that stops only when the calling coroutine is cancelled, which takes effect at
 * the delay.
 */
package com.solletro.android.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.solletro.android.features.plugins.MediaNotificationService
import kotlinx.coroutines.delay

// Refreshes the media info from the notification service once per second
suspend fun pollMediaInfo(
    mediaTitle: MutableState<String>,
    mediaArtist: MutableState<String>,
    mediaThumb: MutableState<Bitmap?>
) {
    while (true) {
        mediaTitle.value = MediaNotificationService.currentTitle
        mediaArtist.value = MediaNotificationService.currentArtist
        mediaThumb.value = MediaNotificationService.currentThumbnail
        delay(1000L)
    }
}
