package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.domain.repository.Device
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.domain.usecase.PairingUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val pairingUseCase: PairingUseCase,
    private val tokenRepository: TokenRepository,
    private val deviceRepository: DeviceRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceScreenState())
    private val _deviceIp = MutableStateFlow<String?>(null)

    companion object

    fun pairWithCode(code: String) {
        // Without a known IP no request is launched, and the error is shown at once.
        val ip = _deviceIp.value
        if (ip == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val response = pairingUseCase(ip, code)
                // A success status without a token is still treated as a failed pairing.
                if (response.status == "success" && response.token != null) {
                    // Save token
                    saveTokenAliases(ip, response.deviceId, response.token)
                    activateDevice(ip, response.token)

                    // Start heartbeat monitoring
                    startHeartbeat()
                } else {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = response.message ?: "Pairing failed"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "An unknown error occurred"
                    )
                }
            }
        }
    }

    fun beginAutoPair(host: String = "pucks.local") {
        setDeviceIp(host)
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // The repository must target the host before polling, because getDeviceStats takes no
            // address.
            deviceRepository.setManualIp(host)
            // Poll the device up to 30 times, 3 seconds apart, until it answers
            var reachable = false
            var attempts = 0
            // A failed stats call counts as unreachable. Each failure waits 3 s, so giving up
            // takes about 30 × 3 s = 90 s.
            while (attempts < 30 && !reachable) {
                reachable = runCatching {
                    deviceRepository.getDeviceStats()
                }.isSuccess
                if (!reachable) {
                    delay(3_000L)
                    attempts++
                }
            }

            val paired = if (reachable) {
                // Any exception from pairing, saving or activation counts as not paired, which
                // leads to the pairing screen.
                runCatching {
                    val response = pairingUseCase(host, "AUTO")
                    if (response.status == "success" && response.token != null) {
                        saveTokenAliases(host, response.deviceId, response.token)
                        activateDevice(host, response.token)
                        startHeartbeat()
                        true
                    } else {
                        false
                    }
                }.getOrDefault(false)
            } else {
                false
            }

            if (!paired) {
                _uiState.update { it.copy(isLoading = false) }
                triggerPairingScreen()
            }
        }
    }

    fun factoryReset(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                deviceRepository.factoryReset()
                try {
                    deviceRepository.getDiscoveredDevices().forEach { device ->
                        val stableId = device.deviceId?.trim()?.takeIf { it.isNotEmpty() }
                        // Only discovered devices whose trimmed ID starts with "python-host-" have
                        // their per-device token cleared here.
                        if (stableId != null && stableId.startsWith("python-host-")) {
                            tokenRepository.clearToken(stableId)
                        }
                    }
                } catch (_: Exception) {
                    // Discovery errors during reset are not fatal; stop local runtime state anyway.
                }
                waitForFactoryResetTermination()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Factory reset failed") }
            } finally {
                // Runs whether the reset succeeded or failed, so tokens, the manual IP, the device
                // IP and the screen state are always cleared, and onDone is always called.
                clearAllTokens()
                deviceRepository.setManualIp(null)
                _uiState.value = DeviceScreenState()
                _deviceIp.value = null
                onDone()
            }
        }
    }

    fun reconnect(device: Device) {
        selectDevice(device)
        viewModelScope.launch {
            deviceRepository.setManualIp(device.ipAddress)
            val stats = runCatching {
                deviceRepository.getDeviceStats()
            }.getOrNull()
            val stableDeviceId = normalizedDeviceId(device.deviceId)
                ?: normalizedDeviceId(stats?.deviceId)
            // The token is looked up by stable ID first and by IP only if that yields nothing,
            // then saved again through saveTokenAliases.
            val token = stableDeviceId?.let { tokenRepository.getTokenForDevice(it) }
                ?: tokenRepository.getTokenForDevice(device.ipAddress)
            if (token != null) {
                saveTokenAliases(device.ipAddress, stableDeviceId, token)
                activateDevice(device.ipAddress, token)
                startHeartbeat()
            } else {
                triggerPairingScreen()
            }
        }
    }

}
