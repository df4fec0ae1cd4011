/*
 * Hands an edited DeviceSettings object to the view model's saveSettings, so settings screens can
 * take a plain callback.
 */
package com.solletro.android.features

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class SaveSettingsHandler(
    private val viewModel: DeviceViewModel
) : (DeviceSettings) -> Unit {

    override fun invoke(newSettings: DeviceSettings) {
        viewModel.saveSettings(newSettings)
    }
}
