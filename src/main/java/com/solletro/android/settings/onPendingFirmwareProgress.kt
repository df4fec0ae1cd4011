/*
 * Records a firmware progress report as the current progress and refreshes the status text from
 * it, so both match.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState

internal fun onPendingFirmwareProgress(
    stage: Int,
    percent: Int?,
    msg: String,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    statusText: MutableState<String?>,
) {
    progressInfo.value = FirmwareUpdateProgress(stage, percent, msg)
    statusText.value = formatFirmwareProgress(progressInfo.value!!)
}
