/*
 * Zero-argument callable that captures a view model and Context and runs autoScan with them.
 */
package com.solletro.android.stickers

import android.content.Context

/** Calls viewModel.autoScan(context). */
internal class StickerAutoScanAction(
    private val viewModel: StickerViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.autoScan(context)
    }
}
