/*
 * When invoked, asks the view model to fetch the device settings again.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

private class RefreshSettingsAction(
    private val viewModel: DeviceViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.getSettings()
    }
}
