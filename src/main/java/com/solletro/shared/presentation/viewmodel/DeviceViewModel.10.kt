package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceScreenState())

    /**
     * Clear the device logs
     */
    fun clearDeviceLogs() {
        // With no IP this returns silently, without setting errorMessage, unlike the upload and
        // precheck calls.
        ensureIp() ?: return

        viewModelScope.launch {
            try {
                deviceRepository.clearDeviceLogs()
                // Clear the logs from the current state
                _uiState.update { it.copy(logs = emptyList()) }
            } catch (e: Exception) {
                // Exceptions with a null message fall back to a fixed text so errorMessage is
                // never set to null here.
                _uiState.update { it.copy(errorMessage = e.message ?: "Loglar silinemedi") }
            }
        }
    }

    /**
     * Upload firmware to the device
     * @param data The firmware bytes to upload
     * @param filename The name of the firmware file
     * @param onResult Callback with success status and message
     */
    fun uploadFirmware(
        data: ByteArray,
        filename: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // Without an IP, the error is reported both in state and through onResult, and no
        // coroutine is started.
        if (ensureIp() == null) {
            val errorMsg = "IP address not set"
            _uiState.update { it.copy(errorMessage = errorMsg) }
            onResult?.invoke(false, errorMsg)
            return
        }

        // The heartbeat is paused for the whole transfer; the finally block restarts it whether
        // the upload succeeds or throws.
        stopHeartbeat()

        viewModelScope.launch {
            try {
                deviceRepository.uploadFirmware(data, filename)
                onResult?.invoke(true, null) // Success callback
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Firmware update failed"
                _uiState.update { it.copy(errorMessage = errorMsg) }
                onResult?.invoke(false, errorMsg) // Failure callback
            } finally {
                startHeartbeat()
            }
        }
    }

    fun getSelfUpdatePrecheck(onResult: (Boolean, SelfUpdatePrecheckResponse?, String?) -> Unit) {
        if (ensureIp() == null) {
            val errorMsg = "IP address not set"
            _uiState.update { it.copy(errorMessage = errorMsg) }
            onResult(false, null, errorMsg)
            return
        }

        viewModelScope.launch {
            try {
                val precheck = deviceRepository.getSelfUpdatePrecheck()
                _uiState.update {
                    it.copy(
                        firmwareVersion = precheck.firmware_version,
                        firmwareBuild = precheck.firmware_build
                    )
                }
                // Version fields are stored even when precheck.ok is false, and the full response
                // is still passed so callers can read the reason.
                onResult(precheck.ok, precheck, precheck.reason)
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Self update precheck failed"
                _uiState.update { it.copy(errorMessage = errorMsg) }
                onResult(false, null, errorMsg)
            }
        }
    }

    fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: ((Int, Int?, String) -> Unit)? = null,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        if (ensureIp() == null) {
            val errorMsg = "IP address not set"
            _uiState.update { it.copy(errorMessage = errorMsg) }
            onResult?.invoke(false, errorMsg)
            return
        }

        // The heartbeat stays stopped after a successful migration and is restarted only in the
        // failure branch below.
        stopHeartbeat()

        viewModelScope.launch {
            try {
                deviceRepository.uploadSelfMigrationFirmware(
                    data,
                    filename,
                    sha256,
                    { stage: Int, progress: Int?, message: String ->
                        onProgress?.invoke(stage, progress, message)
                    }
                )
                // Stage 2 is reported only after the repository call returns without throwing;
                // earlier stages come through the forwarded callback.
                onProgress?.invoke(2, null, "Cihaz kendi kendini güncelliyor")
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Self migration update failed"
                _uiState.update { it.copy(errorMessage = errorMsg) }
                onResult?.invoke(false, errorMsg)
                // The heartbeat is resumed only when the update fails
                startHeartbeat()
            }
        }
    }
}
