/*
 * Asks the device repository for stats and returns its nullable result as is; no device address is
 * passed in.
 */
package com.solletro.shared.domain.usecase

import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.domain.repository.DeviceRepository

class GetDeviceStatsUseCase(
    private val deviceRepository: DeviceRepository
) {
    suspend operator fun invoke(): DeviceStats? {
        return deviceRepository.getDeviceStats()
    }
}
