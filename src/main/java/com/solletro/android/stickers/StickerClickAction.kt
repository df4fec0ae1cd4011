/*
 * Holds one sticker and a click callback, and invoking it passes that sticker to the callback.
 */
package com.solletro.android.stickers

internal class StickerClickAction(
    private val onStickerClick: (StickerItem) -> Unit,
    private val sticker: StickerItem
) : () -> Unit {
    override fun invoke() = onStickerClick(sticker)
}
