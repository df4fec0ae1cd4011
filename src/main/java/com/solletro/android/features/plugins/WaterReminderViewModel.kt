/*
 * Holds the water reminder plugin's interval, daily goal and on/off flag for a settings screen,
 * loading them once from DeviceRepository at creation. Each setter updates the state flow first
 * and then pushes all three values back as strings, along with saving and error flags for the UI.
 */
package com.solletro.android.features.plugins

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The same id keys both the plugin settings and the screen plugin lookup and activation.
 */
private const val WATER_PLUGIN_ID = "su_hatirlatici"

class WaterReminderViewModel(private val repository: DeviceRepository) : ViewModel() {

    private val _state = MutableStateFlow(WaterReminderUiState())
    val state: StateFlow<WaterReminderUiState> = _state

    init { loadCurrent() }

    private fun loadCurrent() {
        viewModelScope.launch {
            try {
                val s = repository.getPluginSettings(WATER_PLUGIN_ID)
                _state.update {
                    // Missing or unparseable values fall back to defaults, and parsed ones are
                    // clamped to the setters' ranges, e.g. "900" becomes 600 and "abc" becomes 60;
                    // active is true only for exactly "1".
                    it.copy(
                        intervalMin = (s["water_interval_min"] ?: "60").toIntOrNull()?.coerceIn(1, 600) ?: 60,
                        goalMl = (s["water_goal_ml"] ?: "2000").toIntOrNull()?.coerceIn(250, 6000) ?: 2000,
                        active = (s["water_active"] ?: "0") == "1",
                    )
                }
            } catch (_: Exception) { /* varsayılan kalsın */ }
        }
    }

    /**
     * Out-of-range input is clamped before saving, e.g. setInterval(0) stores 1.
     */
    fun setInterval(min: Int) { _state.update { it.copy(intervalMin = min.coerceIn(1, 600)) }; push() }
    fun setGoal(ml: Int) { _state.update { it.copy(goalMl = ml.coerceIn(250, 6000)) }; push() }
    fun setActive(on: Boolean) { _state.update { it.copy(active = on) }; push() }

    private fun push() {
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            try {
                repository.savePluginSettings(
                    WATER_PLUGIN_ID,
                    mapOf("water_interval_min" to _state.value.intervalMin.toString(),
                        "water_goal_ml" to _state.value.goalMl.toString(),
                        "water_active" to if (_state.value.active) "1" else "0"),
                )
                // Eklenti Ekranı'nda otomatik etkin olsun.
                val active = runCatching {
                    // If reading the plugin list fails, the plugin counts as inactive, so
                    // activation is still tried.
                    repository.getScreenPlugins().plugins.any { it.id == WATER_PLUGIN_ID && it.isActive }
                }.getOrDefault(false)
                // An activation failure is swallowed and sets no error.
                if (!active) runCatching { repository.activateScreenPlugin(WATER_PLUGIN_ID) }
                _state.update { it.copy(saving = false) }
            } catch (e: Exception) {
                // Only a failed settings save reaches here.
                _state.update { it.copy(saving = false, error = "Kaydedilemedi: ${e.message}") }
            }
        }
    }
}
