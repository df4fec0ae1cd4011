/*
 * Gathers the market index, the installed clock faces and the device firmware build into one
 * triple for the view model.
 */
package com.solletro.android.features.clockfacemarket

import com.solletro.shared.data.model.InstalledClockFace

private suspend fun ClockFaceMarketViewModel.loadClockFacesData(): Triple<ClockFaceMarketIndex, List<InstalledClockFace>, Int> {
    val index = marketRepository.fetchClockFaceIndex()
    val installed = deviceRepository.getInstalledClockFaces()
    // If the precheck fails in any way, the build becomes 0 and loading goes on; errors from the
    // index and installed-list calls still propagate.
    val firmwareBuild = try { deviceRepository.getSelfUpdatePrecheck().firmware_build } catch (_: Throwable) { 0 }
    return Triple(index, installed, firmwareBuild)
}
