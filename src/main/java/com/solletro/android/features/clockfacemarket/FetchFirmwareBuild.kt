package com.solletro.android.features.clockfacemarket

// Any failure of the precheck yields build 0.
internal suspend fun ClockFaceMarketViewModel.fetchFirmwareBuild(): Int {
    return try {
        // A successful precheck reporting build 0 is indistinguishable from a failure.
        deviceRepository.getSelfUpdatePrecheck().firmware_build
    } catch (e: Throwable) {
        0
    }
}
