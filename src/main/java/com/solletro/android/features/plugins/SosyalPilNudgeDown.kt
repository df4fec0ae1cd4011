/*
 * Click handler calling the view model's nudge with minus five.
 */
package com.solletro.android.features.plugins

internal class SosyalPilNudgeDown(
    private val viewModel: SosyalPilViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.nudge(-5)
    }
}
