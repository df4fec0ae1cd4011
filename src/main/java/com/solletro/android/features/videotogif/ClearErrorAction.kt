/*
 * Wraps the view model's clearError call as a no-argument callback.
 */
package com.solletro.android.features.videotogif

internal class ClearErrorAction(
    private val viewModel: VideoToGifViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
