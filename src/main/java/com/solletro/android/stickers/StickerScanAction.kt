/*
 * Callable wrapping scanStickers with a captured view model and Context; it behaves like
 * StickerRescanAction.
 */
package com.solletro.android.stickers

import android.content.Context

/** Calls viewModel.scanStickers(context). */
internal class StickerScanAction(
    private val viewModel: StickerViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.scanStickers(context)
    }
}
