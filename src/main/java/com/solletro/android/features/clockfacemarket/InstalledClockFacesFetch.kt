/*
 * Reads the installed clock faces through the view model's device repository; fetch suspends, so
 * it must run inside a coroutine.
 */
package com.solletro.android.features.clockfacemarket

import com.solletro.shared.data.model.InstalledClockFace

class InstalledClockFacesFetch(
    private val viewModel: ClockFaceMarketViewModel,
) {
    suspend fun fetch(): List<InstalledClockFace> {
        return viewModel.deviceRepository.getInstalledClockFaces()
    }
}
