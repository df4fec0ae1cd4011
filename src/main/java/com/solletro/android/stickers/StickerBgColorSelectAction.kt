/*
 * Callable that writes the chosen background option into shared Compose state, so readers of that
 * state recompose.
 */
package com.solletro.android.stickers

import androidx.compose.runtime.MutableState

/** Selects a sticker background color option. */
internal class StickerBgColorSelectAction(
    private val selectedBgColor: MutableState<BgColorOption>
) : (BgColorOption) -> Unit {
    override fun invoke(it: BgColorOption) {
        selectedBgColor.value = it
    }
}
