package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.usecase.GetDeviceStatsUseCase
import com.solletro.shared.domain.usecase.RemoteControlUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This part of the DeviceViewModel class holds the actions that save clock face settings,
// load device stats, send remote control commands and send notifications.
// Members used here and declared in other parts:
//   private fun ensureIp(): String?
//   fun saveSettings(settings: DeviceSettings)
class DeviceViewModel(
    private val deviceRepository: DeviceRepository,
    private val getDeviceStatsUseCase: GetDeviceStatsUseCase,
    private val remoteControlUseCase: RemoteControlUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceScreenState())

    fun saveClockFaceCustomization(
        faceId: Int,
        colors: Map<String, String>,
        inRoutinePool: Boolean,
    ) {
        // With no settings loaded yet, nothing is saved and no mode command is sent.
        val current = _uiState.value.settings ?: return
        // A set drops duplicates, and removing an absent id does nothing. Sorting keeps the saved
        // order stable: [3, 1] with face 2 added gives [1, 2, 3].
        val routineFaces = current.routineClockFaces.toMutableSet().apply {
            if (inRoutinePool) add(faceId) else remove(faceId)
        }.toList().sorted()

        saveSettings(current.copy(colors = colors, routineClockFaces = routineFaces))

        // Preview of the latest edit: the device switches to clock mode right away.
        sendRemoteControlCommand("set_mode", "MODE_CLOCK")
    }

    fun getDeviceStats() {
        // The check runs before any coroutine starts, so a missing IP never toggles the loading
        // flag.
        val ip = ensureIp() ?: run {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        viewModelScope.launch {
            // Both the success and failure branches reset isLoading, so the spinner cannot stay
            // on.
            _uiState.update { it.copy(isLoading = true) }
            try {
                val stats = getDeviceStatsUseCase()
                // Device info is optional: a failure here leaves it null.
                val info = runCatching { deviceRepository.getDeviceInfo() }.getOrNull()
                _uiState.update {
                    it.copy(isLoading = false, stats = stats, info = info)
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Could not load stats",
                    )
                }
            }
        }
    }

    fun sendRemoteControlCommand(action: String, mode: String? = null) {
        val ip = ensureIp() ?: run {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        viewModelScope.launch {
            try {
                remoteControlUseCase(action, mode)
            } catch (e: Exception) {
                // Command failures only surface through the error state and leave isLoading
                // untouched.
                _uiState.update { it.copy(error = e.message ?: "Command failed") }
            }
        }
    }

    /**
     * Sends a notification to the device: appName + title + text + packageName,
     * shown for durationMs with the given size and style.
     * onResult: success flag + error message on failure.
     */
    fun sendNotification(
        appName: String,
        title: String,
        text: String,
        packageName: String,
        durationMs: Long,
        size: Int = 1,
        style: Int = 0,
        onResult: ((isSuccess: Boolean, errorMessage: String?) -> Unit)? = null,
    ) {
        val ip = ensureIp()
        if (ip == null) {
            val error = "IP address not set"
            _uiState.update { it.copy(error = error) }
            // The callback runs on every path exactly once: here synchronously before returning,
            // otherwise from the coroutine after the send finishes or fails.
            onResult?.invoke(false, error)
            return
        }
        viewModelScope.launch {
            try {
                deviceRepository.sendNotification(
                    appName, title, text, packageName, durationMs, size, style,
                )
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                // Fallback used when the exception carries no message, so callers always get
                // non-null text on failure.
                val error = e.message ?: "Bildirim gönderilemedi"
                _uiState.update { it.copy(error = error) }
                onResult?.invoke(false, error)
            }
        }
    }

    companion object
}
