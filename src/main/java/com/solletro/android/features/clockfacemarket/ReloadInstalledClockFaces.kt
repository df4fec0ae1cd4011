/*
 * Fetches installed clock faces from the device repository with the same call that
 * loadInstalledClockFaces makes.
 */
package com.solletro.android.features.clockfacemarket

import com.solletro.shared.data.model.InstalledClockFace

internal suspend fun ClockFaceMarketViewModel.reloadInstalledClockFaces(): List<InstalledClockFace> {
    return deviceRepository.getInstalledClockFaces()
}
