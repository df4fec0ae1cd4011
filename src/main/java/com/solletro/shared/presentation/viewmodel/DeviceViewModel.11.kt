package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.model.SelfUpdateStatusResponse
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.usecase.RemoteControlUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the DeviceViewModel class: the self-update actions (status, cancel,
// recovery), the self-migration completion polling and the language file upload.
// Members used here but declared in other parts:
//   private fun ensureIp(): String?
//   private suspend fun pollSelfMigrationCompletionCoroutine(
//       onProgress: ((Int?, Int?, String?) -> Unit)?, viewModel: DeviceViewModel,
//       onResult: (Boolean, String?) -> Unit, expectedVersion: String?,
//       expectedBuild: Int?, onStatus: (String?) -> Unit)
/**
 * View model for the device screen.
 * Manages screen state and provides functions for device operations.
 */
class DeviceViewModel(
    private val deviceRepository: DeviceRepository,
    private val remoteControlUseCase: RemoteControlUseCase
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceScreenState())

    fun getSelfUpdateStatus(onResult: (ok: Boolean, data: SelfUpdateStatusResponse?, error: String?) -> Unit) {
        // ensureIp()'s value is unused; only null matters. The return inside run exits the whole
        // function, so a missing IP sets errorMessage and calls onResult at once, before any
        // coroutine starts.
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(errorMessage = error) }
            onResult(false, null, error)
            return
        }
        viewModelScope.launch {
            try {
                val status = deviceRepository.getSelfUpdateStatus()
                // A response with ok false goes to the caller unchanged, data included;
                // errorMessage changes only when the call throws.
                onResult(status.ok, status, status.error)
            } catch (e: Exception) {
                val error = e.message ?: "Self update status failed"
                _uiState.update { it.copy(errorMessage = error) }
                onResult(false, null, error)
            }
        }
    }

    fun cancelSelfUpdate(onResult: (ok: Boolean, error: String?) -> Unit) {
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(errorMessage = error) }
            onResult(false, error)
            return
        }
        viewModelScope.launch {
            try {
                deviceRepository.cancelSelfUpdate()
                // Success means only that the call returned without throwing.
                onResult(true, null)
            } catch (e: Exception) {
                val error = e.message ?: "Self update cancel failed"
                _uiState.update { it.copy(errorMessage = error) }
                onResult(false, error)
            }
        }
    }

    fun recoverSelfUpdate(onResult: (ok: Boolean, data: SelfUpdateStatusResponse?, error: String?) -> Unit) {
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(errorMessage = error) }
            onResult(false, null, error)
            return
        }
        viewModelScope.launch {
            try {
                val status = deviceRepository.recoverSelfUpdate()
                onResult(status.ok, status, status.error)
            } catch (e: Exception) {
                val error = e.message ?: "Self update recovery failed"
                _uiState.update { it.copy(errorMessage = error) }
                onResult(false, null, error)
            }
        }
    }

    /**
     * Launches a coroutine that waits for the device to complete its self-migration,
     * reporting progress via [onProgress] and status text via [onStatus], then fires [onResult].
     */
    fun pollSelfMigrationCompletion(
        expectedVersion: String? = null,
        expectedBuild: Int? = null,
        onProgress: ((attempt: Int?, elapsedMs: Int?, ip: String?) -> Unit)? = null,
        onStatus: (String?) -> Unit,
        onResult: (ok: Boolean, error: String?) -> Unit
    ) {
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(errorMessage = error) }
            onResult(false, error)
            return
        }
        viewModelScope.launch {
            // Inside launch, this is the coroutine scope, so the view model is passed with a
            // qualified this. Arguments follow the helper's parameter order, not this function's.
            pollSelfMigrationCompletionCoroutine(
                onProgress,
                this@DeviceViewModel,
                onResult,
                expectedVersion,
                expectedBuild,
                onStatus
            )
        }
    }

    // ─── Language sync ────────────────────────────────────────────────────────

    /**
     * Uploads the language file for [langCode] to the device, falling back to the
     * set_language remote command if the upload fails.
     */
    fun uploadLangFile(langCode: String) {
        // This action has no callback, so errorMessage is the only sign of a missing IP or a
        // failed sync.
        ensureIp() ?: run {
            _uiState.update { it.copy(errorMessage = "IP address not set") }
            return
        }
        viewModelScope.launch {
            try {
                // The fallback runs only when the upload throws; if the fallback succeeds, the
                // upload error is never shown.
                deviceRepository.uploadLangFile(langCode)
            } catch (uploadErr: Exception) {
                // Fallback: ask the device to switch language via the set_language remote command
                try {
                    remoteControlUseCase("set_language", langCode)
                } catch (bcErr: Exception) {
                    _uiState.update {
                        // Uses the fallback's message first, then the upload's, then the fixed
                        // text.
                        it.copy(errorMessage = bcErr.message ?: uploadErr.message ?: "Language sync failed")
                    }
                }
            }
        }
    }

    companion object
}
