/*
 * Wraps the view model's clearMessage call as a no-argument callback.
 */
package com.solletro.android.features.videotogif

internal class ClearMessageAction(
    private val viewModel: VideoToGifViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessage()
    }
}
