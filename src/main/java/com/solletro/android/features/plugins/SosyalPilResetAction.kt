/*
 * Click handler that delegates straight to the view model's reset.
 */
package com.solletro.android.features.plugins

internal class SosyalPilResetAction(
    private val viewModel: SosyalPilViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reset()
    }
}
