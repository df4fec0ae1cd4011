/*
 * Activates a clock face by id through the device repository and returns that call's Boolean
 * result.
 */
package com.solletro.android.features.clockfacemarket

internal suspend fun ClockFaceMarketViewModel.activateClockFace(clockId: String): Boolean {
    return deviceRepository.activateClockFace(clockId)
}
