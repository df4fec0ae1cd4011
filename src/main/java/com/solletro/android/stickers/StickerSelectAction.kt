/*
 * Callable that stores the tapped sticker in shared nullable Compose state and replaces any
 * earlier selection.
 */
package com.solletro.android.stickers

import androidx.compose.runtime.MutableState

/** Selects a sticker. */
internal class StickerSelectAction(
    private val selectedSticker: MutableState<StickerItem?>
) : (StickerItem) -> Unit {
    override fun invoke(it: StickerItem) {
        selectedSticker.value = it
    }
}
