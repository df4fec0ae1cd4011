/*
 * Downloads a market sticker to the cache, closes the market, and has the view model upload it
 * with the chosen background colour as ARGB and an optional friend id.
 */
package com.solletro.android.stickers

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb

internal suspend fun downloadMarketSticker(
    context: Context,
    item: MarketSticker,
    source: StickerMarketSource,
    viewModel: StickerViewModel,
    friendUserId: String?,
    marketBusy: MutableState<Boolean>,
    showStickerMarket: MutableState<Boolean>,
    selectedBgColor: MutableState<BgColorOption>
) {
    marketBusy.value = true
    try {
        val stickerUri = StickerMarketCatalog.downloadToCache(context, item, source)
        // Reached only after a successful download, so a failed one keeps the market open.
        showStickerMarket.value = false
        viewModel.uploadStickerToDevice(context, stickerUri, selectedBgColor.value.color.toArgb(), friendUserId)
    } catch (error: Exception) {
        Toast.makeText(context, error.message ?: "Sticker indirilemedi.", Toast.LENGTH_LONG).show()
    } finally {
        // Clears the busy flag whether the attempt succeeds or fails.
        marketBusy.value = false
    }
}
