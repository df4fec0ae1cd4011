package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.model.Alarm
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.state.DeviceScreenState
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceViewModel(
    private val deviceRepository: DeviceRepository
) : ViewModel() {
    /**
     * Every change goes through update with copy, so fields not named keep their values.
     */
    private val _uiState = MutableStateFlow(DeviceScreenState())

    fun getWeatherSettings() {
        // When ensureIp returns null, nothing is launched and no error is set.
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                val settings = deviceRepository.getWeatherSettings()
                _uiState.update { it.copy(weatherSettings = settings) }
            } catch (e: Exception) {
                // The fixed text is used only when the exception has no message.
                _uiState.update { it.copy(error = e.message ?: "Hava durumu ayarlari alinamadi") }
            }
        }
    }

    fun saveWeatherSettings(settings: WeatherSettings) {
        if (ensureIp() == null) return
        // The new settings are shown before the save finishes. If the save throws, they stay in
        // state and only error is set.
        _uiState.update { it.copy(weatherSettings = settings) }
        viewModelScope.launch {
            try {
                deviceRepository.saveWeatherSettings(settings)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Hava durumu ayarlari kaydedilemedi") }
            }
        }
    }

    fun loadAlarms() {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                val alarms = deviceRepository.getAlarms()
                _uiState.update { it.copy(alarmsResponse = alarms) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Alarmlar yuklenemedi") }
            }
        }
    }

    fun saveAlarm(alarm: Alarm) {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                deviceRepository.saveAlarm(alarm)
                // The reload runs only after a successful save. loadAlarms starts its own
                // coroutine and repeats the ensureIp check.
                loadAlarms()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Alarm kaydedilemedi") }
            }
        }
    }

    fun setAlarmSystemEnabled(enabled: Boolean) {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                deviceRepository.setAlarmSystemEnabled(enabled)
                loadAlarms()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Alarm sistemi guncellenemedi") }
            }
        }
    }

    fun setBrightness(value: Int) {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                // The value is passed on unchecked, and success leaves state unchanged.
                deviceRepository.setBrightness(value)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Parlaklik ayarlanamadi") }
            }
        }
    }

}
