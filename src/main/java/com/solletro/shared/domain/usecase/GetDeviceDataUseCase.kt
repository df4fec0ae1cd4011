/*
 * Forwards a device-data request for one IP address to the ESP32 manager and returns its nullable
 * result unchanged.
 */
package com.solletro.shared.domain.usecase

import com.solletro.shared.data.remote.DeviceData
import com.solletro.shared.data.remote.ESP32Manager

class GetDeviceDataUseCase(
    private val esp32Manager: ESP32Manager
) {
    suspend operator fun invoke(ipAddress: String): DeviceData? {
        return esp32Manager.getDeviceData(ipAddress)
    }
}
