/*
 * Slider callback that truncates the float toward zero (7.8 becomes 7) before calling
 * updateFrameCount.
 */
package com.solletro.android.features.gifstudio

internal class FrameCountChange(
    private val viewModel: GifStudioViewModel,
) : Function1<Float, Unit> {
    override fun invoke(sliderValue: Float) {
        viewModel.updateFrameCount(sliderValue.toInt())
    }
}
