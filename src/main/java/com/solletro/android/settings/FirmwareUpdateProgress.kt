/*
 * Firmware update stage, optional percent complete, and status message.
 */
package com.solletro.android.settings

internal data class FirmwareUpdateProgress(
    val stage: Int,
    val percent: Int?,
    val message: String,
)
