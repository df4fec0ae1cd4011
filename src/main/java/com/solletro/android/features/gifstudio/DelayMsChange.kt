/*
 * Slider callback that truncates the float toward zero (99.9 becomes 99) before calling
 * updateDelayMs.
 */
package com.solletro.android.features.gifstudio

internal class DelayMsChange(
    private val viewModel: GifStudioViewModel,
) : Function1<Float, Unit> {
    override fun invoke(sliderValue: Float) {
        viewModel.updateDelayMs(sliderValue.toInt())
    }
}
