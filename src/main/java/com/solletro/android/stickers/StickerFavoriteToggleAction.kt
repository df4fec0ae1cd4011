/*
 * Callable that takes a sticker and forwards it, with the captured Context, to the view model's
 * toggleFavorite.
 */
package com.solletro.android.stickers

import android.content.Context

/** Toggles a sticker's favorite state. */
internal class StickerFavoriteToggleAction(
    private val viewModel: StickerViewModel,
    private val context: Context
) : (StickerItem) -> Unit {
    override fun invoke(it: StickerItem) {
        viewModel.toggleFavorite(context, it)
    }
}
