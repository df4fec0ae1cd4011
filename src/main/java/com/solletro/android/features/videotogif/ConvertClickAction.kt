/*
 * Turns the view model's convert call into a no-argument callback bound to one Context.
 */
package com.solletro.android.features.videotogif

import android.content.Context

internal class ConvertClickAction(
    private val viewModel: VideoToGifViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.convert(context)
    }
}
