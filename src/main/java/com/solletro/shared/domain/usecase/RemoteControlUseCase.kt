/*
 * Sends a remote-control action to the device repository; mode is optional and is null when the
 * caller omits it.
 */
package com.solletro.shared.domain.usecase

import com.solletro.shared.domain.repository.DeviceRepository

class RemoteControlUseCase(
    private val deviceRepository: DeviceRepository
) {
    suspend operator fun invoke(action: String, mode: String? = null) {
        deviceRepository.sendRemoteControlCommand(action, mode)
    }
}
