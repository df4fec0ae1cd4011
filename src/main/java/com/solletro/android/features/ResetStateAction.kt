/*
 * Click handler that hands off to the view model's resetState.
 */
package com.solletro.android.features

// onClick
internal class ResetStateAction(
    private val viewModel: SlideshowViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetState()
    }
}
