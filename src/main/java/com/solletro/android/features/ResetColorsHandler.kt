/*
 * Forwards an integer id to the view model so the colors for that id are reset.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class ResetColorsHandler(
    private val viewModel: DeviceViewModel
) : (Int) -> Unit {

    override fun invoke(id: Int) {
        viewModel.resetColors(id)
    }
}
