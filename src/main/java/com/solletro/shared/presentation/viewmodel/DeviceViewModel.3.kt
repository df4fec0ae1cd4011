package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.usecase.GetSettingsUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every action checks ensureIp() before starting a coroutine, so a null result is reported through
 * error and no device call is made.
 */
class DeviceViewModel(
    private val getSettingsUseCase: GetSettingsUseCase,
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceScreenState())

    /**
     * Get settings
     */
    fun getSettings() {
        val ip = ensureIp()
        if (ip == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            // Both exit paths below reset isLoading to false, so the flag never stays set after
            // this call ends.
            _uiState.update { it.copy(isLoading = true) }
            try {
                val settings = getSettingsUseCase(ip)
                _uiState.update { it.copy(isLoading = false, settings = settings) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Could not load settings"
                    )
                }
            }
        }
    }

    /**
     * Load the list of installed clock faces.
     */
    fun loadInstalledClockFaces() {
        if (ensureIp() == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            try {
                val faces = deviceRepository.getInstalledClockFaces()
                _uiState.update { it.copy(installedClockFaces = faces, error = null) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = e.message ?: "Could not load clock faces")
                }
            }
        }
    }

    /**
     * Activate an installed clock face.
     *
     * A successful response is not treated as the final success signal until the
     * refreshed installed list confirms that the same ID is active.
     */
    fun activateClockFace(id: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        // Before launching, so onResult receives false right away and nothing is sent to the
        // device.
        if (ensureIp() == null) {
            val message = "IP address not set"
            _uiState.update { it.copy(error = message) }
            onResult?.invoke(false, message)
            return
        }

        viewModelScope.launch {
            try {
                deviceRepository.activateClockFace(id)
                val refreshedFaces = deviceRepository.getInstalledClockFaces()
                // A face missing from the refreshed list gives null and is treated as unconfirmed,
                // the same as isActive being false.
                val activatedFace = refreshedFaces.firstOrNull { it.id == id }

                if (activatedFace?.isActive == true) {
                    _uiState.update { it.copy(installedClockFaces = refreshedFaces, error = null) }
                    onResult?.invoke(true, null)
                } else {
                    val message = "Cihaz saat yüzünü etkinleştirmeyi doğrulamadı"
                    // The refreshed list is stored even here, so the state shows what the device
                    // actually reports.
                    _uiState.update {
                        it.copy(
                            installedClockFaces = refreshedFaces,
                            error = message
                        )
                    }
                    onResult?.invoke(false, message)
                }
            } catch (e: Exception) {
                // Covers a failure of either the activate call or the refresh, and the installed
                // list is left unchanged.
                val message = e.message ?: "Could not activate clock face"
                _uiState.update { it.copy(error = message) }
                onResult?.invoke(false, message)
            }
        }
    }
}
