package com.solletro.android.features.plugins

import androidx.compose.foundation.relocation.BringIntoViewRequester

import kotlinx.coroutines.delay

internal suspend fun bringPanelIntoView(panelBring: BringIntoViewRequester) {
    // Waits briefly so a newly selected panel can be laid out before the scroll request.
    delay(60L)
    try {
        panelBring.bringIntoView()
    } catch (e: Throwable) {
        // scrolling the panel into view is best effort; failures are ignored
    }
}
