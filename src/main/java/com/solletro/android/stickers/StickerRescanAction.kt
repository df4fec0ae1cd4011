/*
 * Zero-argument callable that runs scanStickers with the captured Context; StickerScanAction does
 * the same.
 */
package com.solletro.android.stickers

import android.content.Context

/** Calls viewModel.scanStickers(context). */
internal class StickerRescanAction(
    private val viewModel: StickerViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.scanStickers(context)
    }
}
