/*
 * Shows a plain status message only while no firmware progress is recorded, so progress text wins.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState

internal fun onPendingFirmwareStatus(
    status: String?,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    statusText: MutableState<String?>,
) {
    if (progressInfo.value == null) statusText.value = status
}
