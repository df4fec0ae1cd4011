/*
 * Click handler calling the view model's nudge with plus five.
 */
package com.solletro.android.features.plugins

internal class SosyalPilNudgeUp(
    private val viewModel: SosyalPilViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.nudge(+5)
    }
}
