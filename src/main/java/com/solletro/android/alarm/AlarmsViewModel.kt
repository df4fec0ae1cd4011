/*
 * Exposes the alarms screen state as a StateFlow, driven by DeviceRepository calls launched in
 * viewModelScope. getAlarms moves the state to Loading, then to Success or Error. saveAlarm and
 * setAlarmSystemEnabled call the repository, then refresh through getAlarms on success or set
 * Error when it throws.
 */
package com.solletro.android.alarm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.data.model.Alarm
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AlarmsViewModel(
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    /**
     * Starts as Loading, and no init block fetches, so the screen stays Loading until getAlarms is
     * first called.
     */
    private val _alarmsState = MutableStateFlow<AlarmsScreenState>(AlarmsScreenState.Loading)
    val alarmsState: StateFlow<AlarmsScreenState> = _alarmsState

    fun getAlarms() {
        viewModelScope.launch {
            // Set on every refresh too, so a re-fetch after a save replaces the shown list with
            // Loading until it finishes.
            _alarmsState.value = AlarmsScreenState.Loading
            try {
                val response = deviceRepository.getAlarms()
                _alarmsState.value = AlarmsScreenState.Success(response)
            } catch (e: Exception) {
                // An exception with a null message falls back to the fixed text.
                _alarmsState.value = AlarmsScreenState.Error(e.message ?: "An unknown error occurred")
            }
        }
    }

    fun saveAlarm(alarm: Alarm) {
        viewModelScope.launch {
            // Re-fetch the alarm list after a successful save.
            try {
                deviceRepository.saveAlarm(alarm)
                // getAlarms launches its own coroutine, so this returns at once; fetch failures
                // are caught there, not by this catch.
                getAlarms()
            } catch (e: Exception) {
                _alarmsState.value = AlarmsScreenState.Error(e.message ?: "An unknown error occurred")
            }
        }
    }

    fun setAlarmSystemEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Re-fetch after the switch, so the list shows the device's own systemEnabled.
            try {
                deviceRepository.setAlarmSystemEnabled(enabled)
                getAlarms()
            } catch (e: Exception) {
                _alarmsState.value = AlarmsScreenState.Error(e.message ?: "An unknown error occurred")
            }
        }
    }
}
