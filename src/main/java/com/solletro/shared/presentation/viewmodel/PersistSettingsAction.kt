/*
 * Bundles an address, new settings and optional previous settings, and on invoke passes them to
 * the view model's persistSettings.
 */
package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.remote.DeviceSettings

private class PersistSettingsAction(
    private val model: DeviceViewModel,
    private val ip: String,
    private val settings: DeviceSettings,
    private val previousSettings: DeviceSettings?
) {
    suspend operator fun invoke() {
        model.persistSettings(ip, settings, previousSettings)
    }
}
