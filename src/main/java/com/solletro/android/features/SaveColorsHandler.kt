/*
 * Passes a map of color keys to values straight to the view model for saving.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class SaveColorsHandler(
    private val viewModel: DeviceViewModel
) : (Map<String, String>) -> Unit {

    override fun invoke(newColors: Map<String, String>) {
        viewModel.saveDeviceColors(newColors)
    }
}
