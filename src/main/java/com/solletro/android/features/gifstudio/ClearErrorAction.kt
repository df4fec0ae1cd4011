/*
 * Wraps the view model's clearError call as a no-argument function object, usable wherever a () ->
 * Unit callback is expected.
 */
package com.solletro.android.features.gifstudio

internal class ClearErrorAction(
    private val viewModel: GifStudioViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
