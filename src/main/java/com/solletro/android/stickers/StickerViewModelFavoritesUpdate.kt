/*
 * Replaces the whole sticker list state with the given list after passing it through
 * applyFavorites.
 */
package com.solletro.android.stickers

private fun StickerViewModel.updateLocalFavorites(updated: List<StickerItem>) {
    _allStickers.value = applyFavorites(updated)
}
