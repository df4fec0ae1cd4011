/*
 * Downloads the market item's package through the market repository and returns it as a string.
 */
package com.solletro.android.features.clockfacemarket

internal suspend fun ClockFaceMarketViewModel.downloadClockFaceConfigJson(item: ClockFaceMarketItem): String {
    return marketRepository.downloadClockFacePackage(item)
}
