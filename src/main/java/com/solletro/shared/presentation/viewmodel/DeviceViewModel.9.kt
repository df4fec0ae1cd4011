package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.remote.ScreenPlugin
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each setter writes to the device first and mirrors the value into _uiState only after that call
 * succeeds.
 */
class DeviceViewModel(private val deviceRepository: DeviceRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceScreenState())

    fun applyClockFaceTheme(id: String, bg: String, color: String, onDone: ((Boolean) -> Unit)?) {
        // When ensureIp() yields null this returns before launching, so onDone is never called at
        // all, neither with true nor false.
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                deviceRepository.setClockFaceTheme(id, bg, color)
                onDone?.invoke(true)
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Tema uygulanamadi") }
                onDone?.invoke(false)
            }
        }
    }

    fun setHourglassTheme(theme: Int) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                deviceRepository.setHourglassTheme(theme)
                // The device supports hourglass themes 0..5 only.
                val clamped = theme.coerceIn(0, 5)
                // State records the clamped value even though the raw theme was sent, so 7 is
                // stored as 5 and -1 as 0.
                _uiState.update { st ->
                    st.copy(settings = st.settings?.copy(hourglassScreen = clamped))
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Kum saati teması uygulanamadı") }
            }
        }
    }

    fun setPrayerOnHome(enabled: Boolean) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                deviceRepository.setPrayerOnHome(enabled)
                // If settings is still null it stays null; only the device is changed.
                _uiState.update { st -> st.copy(settings = st.settings?.copy(prayerOnHome = enabled)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Namaz ayari kaydedilemedi") }
            }
        }
    }

    fun setPrayerCity(city: String) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                deviceRepository.setPrayerCity(city)
                _uiState.update { st -> st.copy(settings = st.settings?.copy(city = city)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Namaz sehri kaydedilemedi") }
            }
        }
    }

    fun getDeviceLogs() {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // isLoading is set inside try so the catch branch always clears it again.
                _uiState.update { it.copy(isLoading = true) }
                val logs = deviceRepository.getDeviceLogs()
                _uiState.update { it.copy(isLoading = false, deviceLogs = logs) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Loglar alinamadi") }
            }
        }
    }

    /**
     * Any failure yields an empty list, so callers cannot tell an error from having no plugins.
     */
    suspend fun getScreenPluginsSnapshot(): List<ScreenPlugin> {
        return try {
            deviceRepository.getScreenPlugins().plugins
        } catch (e: Exception) {
            emptyList()
        }
    }
}
