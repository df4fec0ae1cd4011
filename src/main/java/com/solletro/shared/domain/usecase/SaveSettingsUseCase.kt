/*
 * Sends a settings object to the device at the given IP through the ESP32 manager; nothing is
 * returned to the caller.
 */
package com.solletro.shared.domain.usecase

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.ESP32Manager

/**
 * Use case for saving device settings
 */
class SaveSettingsUseCase(
    private val esp32Manager: ESP32Manager
) {
    suspend operator fun invoke(ipAddress: String, settings: DeviceSettings) {
        esp32Manager.saveSettings(ipAddress, settings)
    }
}
