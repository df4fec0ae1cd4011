/*
 * Fetches the list of clock faces installed on the device from the device repository.
 */
package com.solletro.android.features.clockfacemarket

import com.solletro.shared.data.model.InstalledClockFace

internal suspend fun ClockFaceMarketViewModel.loadInstalledClockFaces(): List<InstalledClockFace> {
    return deviceRepository.getInstalledClockFaces()
}
