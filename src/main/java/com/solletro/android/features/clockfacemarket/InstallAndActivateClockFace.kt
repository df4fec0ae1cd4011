/*
 * Installs a clock face on the device from its id, config text and preview bytes, then activates
 * it.
 */
package com.solletro.android.features.clockfacemarket

internal suspend fun ClockFaceMarketViewModel.installAndActivateClockFace(clockId: String, configJson: String, previewBytes: ByteArray): Boolean {
    deviceRepository.installClockFace(clockId, configJson, previewBytes)
    // The returned Boolean comes only from activation, not from installation.
    return deviceRepository.activateClockFace(clockId)
}
