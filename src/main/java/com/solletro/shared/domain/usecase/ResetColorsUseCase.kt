/*
 * Asks the device repository to reset colors for one clock face, chosen by its ID.
 */
package com.solletro.shared.domain.usecase

import com.solletro.shared.domain.repository.DeviceRepository

class ResetColorsUseCase(
    private val deviceRepository: DeviceRepository
) {
    suspend operator fun invoke(clockFaceId: Int) {
        deviceRepository.resetColors(clockFaceId)
    }
}
