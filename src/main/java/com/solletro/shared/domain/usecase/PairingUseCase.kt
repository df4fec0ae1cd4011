package com.solletro.shared.domain.usecase

import com.solletro.shared.data.remote.ESP32Manager
import com.solletro.shared.data.remote.PairingResponse

class PairingUseCase(
    private val esp32Manager: ESP32Manager
) {
    /**
     * Pair with ESP32 using the pairing code
     */
    suspend operator fun invoke(ipAddress: String, code: String): PairingResponse {
        return esp32Manager.pairWithCode(ipAddress, code)
    }

    /**
     * Trigger pairing mode on ESP32
     */
    suspend fun initiatePairing(ipAddress: String) {
        // Gives back no result; only a thrown exception can signal failure.
        esp32Manager.initiatePairing(ipAddress)
    }
}
