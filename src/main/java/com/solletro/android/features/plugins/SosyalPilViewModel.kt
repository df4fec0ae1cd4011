/*
 * Holds the editable state of the "sosyal_pil" screen plugin and keeps it in step with a
 * DeviceRepository. load runs on construction: it checks the screen plugin list to set the
 * installed and active flags, then reads the plugin's string settings map into level, note and the
 * decay fields. The setters change only local state and write nothing to the repository. send
 * checks the plugin is installed again, then writes the current values back as strings.
 */
package com.solletro.android.features.plugins

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SosyalPilViewModel(
    private val repository: DeviceRepository,
) : ViewModel() {

    /**
     * Only this class writes to the mutable flow; the UI collects it through the read-only state
     * property.
     */
    private val _state = MutableStateFlow(SosyalPilUiState())
    val state: StateFlow<SosyalPilUiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                // Fetch errors are swallowed here, so an unreachable repository shows up as
                // isInstalled = false rather than as an error message.
                val plugins = runCatching { repository.getScreenPlugins() }.getOrNull()
                val p = plugins?.plugins?.firstOrNull { it.id == "sosyal_pil" }
                // A failed settings read goes to the catch below, which shows it and leaves the
                // state as it was.
                val settings = repository.getPluginSettings("sosyal_pil")
                _state.update {
                    it.copy(
                        level = settings["level"]?.toIntOrNull()?.coerceIn(0, 100) ?: it.level,
                        note = settings["note"] ?: it.note,
                        decayEnabled = settings["decay_enabled"] == "1" || settings["decay_enabled"]?.equals("true", ignoreCase = true) == true,
                        decayRate = settings["decay_rate"]?.toIntOrNull()?.coerceIn(1, 50) ?: it.decayRate,
                        isInstalled = p != null,
                        isActive = p?.isActive == true,
                        isLoading = false,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(isLoading = false, error = "Durum okunamadı: ${e.message}") }
            }
        }
    }

    fun setLevel(v: Int) = _state.update { it.copy(level = v.coerceIn(0, 100)) }
    /**
     * For example, level 95 nudged by +10 gives 105, which is clamped to 100.
     */
    fun nudge(delta: Int) = _state.update { it.copy(level = (it.level + delta).coerceIn(0, 100)) }
    fun reset() = _state.update { it.copy(level = 100) }
    /**
     * Keeps at most the first 40 characters.
     */
    fun setNote(v: String) = _state.update { it.copy(note = v.take(40)) }
    fun setDecayEnabled(v: Boolean) = _state.update { it.copy(decayEnabled = v) }
    fun setDecayRate(v: Int) = _state.update { it.copy(decayRate = v.coerceIn(1, 50)) }

    fun send() {
        viewModelScope.launch {
            _state.update { it.copy(isSending = true, sendSuccess = false, error = null) }
            try {
                val plugins = runCatching { repository.getScreenPlugins() }.getOrNull()
                val installed = plugins?.plugins?.any { it.id == "sosyal_pil" } == true
                // Without the plugin nothing is saved and the local values stay as they are.
                if (!installed) {
                    _state.update { it.copy(isSending = false, error = "Plugin kurulu değil. Önce Pluginler ekranından \"Sosyal Pil\"i kurun.") }
                    return@launch
                }
                // Read after the plugin check, so edits made while getScreenPlugins was running
                // are included in the save.
                val s = _state.value
                repository.savePluginSettings("sosyal_pil", mapOf(
                    "level" to s.level.toString(),
                    "note" to s.note,
                    "decay_enabled" to if (s.decayEnabled) "1" else "0",
                    "decay_rate" to s.decayRate.toString(),
                ))
                _state.update { it.copy(isSending = false, sendSuccess = true) }
                // The success flag clears itself after 1.5 seconds.
                delay(1500)
                _state.update { it.copy(sendSuccess = false) }
            } catch (e: Exception) {
                _state.update { it.copy(isSending = false, error = "Gönderilemedi: ${e.message}") }
            }
        }
    }
}
