/*
 * Sets the shared market-visibility state to true on every invoke and never sets it back to false.
 */
package com.solletro.android.stickers

import androidx.compose.runtime.MutableState

internal class StickerShowMarketAction(
    private val showStickerMarket: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStickerMarket.value = true
    }
}
