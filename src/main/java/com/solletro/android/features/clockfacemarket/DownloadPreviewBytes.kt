/*
 * Downloads the market item's preview bytes, then returns whatever ensureJpeg gives for them,
 * possibly null.
 */
package com.solletro.android.features.clockfacemarket

internal suspend fun ClockFaceMarketViewModel.downloadPreviewBytes(item: ClockFaceMarketItem): ByteArray? {
    val bytes = marketRepository.downloadPreviewBytes(item)
    return ensureJpeg(bytes)
}
