/*
 * Holds a view model and a context, and invoking it calls clearCustomFolder on that view model
 * with that context.
 */
package com.solletro.android.stickers

import android.content.Context

private class StickerClearCustomFolderAction(
    private val viewModel: StickerViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() = viewModel.clearCustomFolder(context)
}
