/*
 * The invoke operator lets callers use an instance like a function, while the ESP32 manager
 * performs the request and may return null.
 */
package com.solletro.shared.domain.usecase

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.ESP32Manager

/**
 * Use case for getting device settings
 */
class GetSettingsUseCase(
    private val esp32Manager: ESP32Manager
) {
    suspend operator fun invoke(ipAddress: String): DeviceSettings? {
        return esp32Manager.getSettings(ipAddress)
    }
}
