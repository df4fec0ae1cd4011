/*
 * Passes the stored sticker to the favorite-toggle callback each time it is invoked.
 */
package com.solletro.android.stickers

internal class StickerToggleFavoriteAction(
    private val onToggleFavorite: (StickerItem) -> Unit,
    private val sticker: StickerItem
) : () -> Unit {
    override fun invoke() = onToggleFavorite(sticker)
}
