package com.solletro.android.features.plugins

import android.media.session.MediaController
import kotlinx.coroutines.delay

/** Controller bağlandıktan 500ms sonra metadata tekrar çekilir. */
internal suspend fun MediaNotificationService.refreshAttachedMetadata(controller: MediaController) {
    delay(500)
    // Skipped when the controller still has no metadata after the wait.
    controller.metadata?.let { handleMetadata(it, controller) }
}
