/*
 * Forwards the chosen hourglass theme number to the view model's setHourglassTheme when invoked.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class SetHourglassThemeHandler(
    private val viewModel: DeviceViewModel
) : (Int) -> Unit {

    override fun invoke(theme: Int) {
        viewModel.setHourglassTheme(theme)
    }
}
