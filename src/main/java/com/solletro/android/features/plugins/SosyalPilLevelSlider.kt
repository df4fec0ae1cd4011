/*
 * Passes slider values to setLevel, truncated toward zero: 42.9 becomes 42.
 */
package com.solletro.android.features.plugins

internal class SosyalPilLevelSlider(
    private val viewModel: SosyalPilViewModel
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        viewModel.setLevel(it.toInt())
    }
}
