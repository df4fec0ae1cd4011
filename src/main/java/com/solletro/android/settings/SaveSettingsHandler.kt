/*
 * Wraps the view model's save call as a (DeviceSettings) -> Unit function value, so any callback
 * slot of that type can trigger saving.
 */
package com.solletro.android.settings

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Callback that persists a [DeviceSettings] through the [DeviceViewModel].
 */
internal class SaveSettingsHandler(
    private val viewModel: DeviceViewModel,
) : (DeviceSettings) -> Unit {
    override fun invoke(settings: DeviceSettings) {
        // Passes the settings on unchanged and adds no checks of its own.
        viewModel.saveSettings(settings)
    }
}
