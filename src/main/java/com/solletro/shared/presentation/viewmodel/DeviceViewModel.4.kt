package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.usecase.SaveSettingsUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceViewModel(
    private val deviceRepository: DeviceRepository,
    private val saveSettingsUseCase: SaveSettingsUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceScreenState())

    /**
     * Holds only the pending debounced save from saveSettings. Immediate saves are never stored
     * here, so later edits cannot cancel them.
     */
    private var saveJob: Job? = null

    /** Deletes an installed clock face by its id, then refreshes the installed list. */
    fun deleteClockFace(id: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        ensureIp() ?: run {
            val message = "IP address not set"
            _uiState.update { it.copy(errorMessage = message) }
            onResult?.invoke(false, message)
            return
        }
        viewModelScope.launch {
            try {
                deviceRepository.deleteClockFace(id)
                // Refresh installed faces so the UI reflects the deletion immediately.
                val faces = deviceRepository.getInstalledClockFaces()
                // Clearing errorMessage here hides an earlier failure once a delete succeeds.
                _uiState.update { it.copy(errorMessage = null, installedClockFaces = faces) }
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val message = e.message ?: "Could not delete clock face"
                _uiState.update { it.copy(errorMessage = message) }
                onResult?.invoke(false, message)
            }
        }
    }

    /** Saves settings to the device at [ip]; on failure restores [previousSettings]. Calls [onResult] with success or error. */
    private suspend fun persistSettings(
        ip: String,
        settings: DeviceSettings,
        previousSettings: DeviceSettings?,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ) {
        try {
            saveSettingsUseCase(ip, settings)
            onResult?.invoke(true, null)
        } catch (e: Exception) {
            val message = e.message ?: "Could not save settings"
            _uiState.update {
                it.copy(
                    errorMessage = message,
                    settings = previousSettings,
                )
            }
            onResult?.invoke(false, message)
        }
    }

    fun saveSettings(settings: DeviceSettings) {
        val ip = ensureIp() ?: run {
            _uiState.update { it.copy(errorMessage = "IP address not set") }
            return
        }
        // Optimistic update: emit new settings immediately so UI reacts instantly
        val previousSettings = _uiState.value.settings
        _uiState.update { it.copy(errorMessage = null, settings = settings) }
        // Cancelling the previous debounced save means a burst of edits leads to one write of the
        // latest settings.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            // Debounce: coalesce edits and only save after 300ms of no changes.
            delay(300L)
            // Once the 300 ms wait has passed, the save runs to completion even if a newer edit
            // cancels this job. Cancelling only drops saves that are still waiting.
            withContext(NonCancellable) {
                persistSettings(ip, settings, previousSettings)
            }
        }
    }

    /** Saves settings to the device immediately, without debounce; the save is not cancelled with the scope. */
    fun saveSettingsImmediately(settings: DeviceSettings, onResult: ((Boolean, String?) -> Unit)? = null) {
        val ip = ensureIp() ?: run {
            val message = "IP address not set"
            _uiState.update { it.copy(errorMessage = message) }
            onResult?.invoke(false, message)
            return
        }
        val previousSettings = _uiState.value.settings
        _uiState.update { it.copy(errorMessage = null, settings = settings) }
        // Drops any pending debounced save so it cannot later write older settings over these.
        saveJob?.cancel()
        // NonCancellable lets the save and onResult finish even after the scope is cancelled.
        viewModelScope.launch(NonCancellable) {
            persistSettings(ip, settings, previousSettings, onResult)
        }
    }

    fun saveDeviceColors(colors: Map<String, String>) {
        // With no IP this returns without setting errorMessage.
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // Update state immediately so the UI shows the new colors before the save completes
                _uiState.value.settings?.let { current ->
                    _uiState.update { it.copy(settings = current.copy(deviceColors = colors)) }
                }
                deviceRepository.saveSettings(colors)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(errorMessage = e.message ?: "Could not save colors")
                }
            }
        }
    }
}
