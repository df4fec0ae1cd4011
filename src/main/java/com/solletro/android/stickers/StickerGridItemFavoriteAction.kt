/*
 * Passes each invoke on unchanged to a stored no-argument favorite-toggle callback.
 */
package com.solletro.android.stickers

private class StickerGridItemFavoriteAction(
    private val onToggleFavorite: () -> Unit
) : () -> Unit {
    override fun invoke() = onToggleFavorite()
}
