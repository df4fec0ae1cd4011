/*
 * Holds the screen state for a countdown timer whose settings are stored through the repository
 * under the "custom_timer" plugin. On creation it reads the stored keys into the state once, and
 * starts a loop that refreshes nowEpoch every second so the screen can work out the remaining time
 * from endEpoch. start writes a new end time, total, label and home style, then switches the
 * plugin on for the screen if it is not on yet. stop clears the stored keys. Label and minute
 * edits stay local until the next start, while a style change is also saved at once if a timer is
 * running.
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

class CustomTimerViewModel(
    private val repository: DeviceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CustomTimerUiState())
    val state: StateFlow<CustomTimerUiState> = _state

    init {
        loadCurrent()
        // Kalan süre gösterimi için nowEpoch her saniye tazelenir.
        viewModelScope.launch {
            // This loop runs until viewModelScope is cancelled, which happens when the ViewModel
            // is cleared.
            while (true) {
                delay(1000)
                _state.update { it.copy(nowEpoch = System.currentTimeMillis() / 1000) }
            }
        }
    }

    private fun loadCurrent() {
        viewModelScope.launch {
            // If loading fails, the state keeps its defaults and an error is shown.
            try {
                val s = repository.getPluginSettings("custom_timer")
                // Missing keys fall back to defaults: no ct_active reads as inactive, and a
                // missing or unparsable end or total becomes zero.
                val active = (s["ct_active"] ?: "0") == "1"
                val end = s["ct_end_epoch"]?.toLongOrNull() ?: 0L
                val total = s["ct_total_sec"]?.toIntOrNull() ?: 0
                val now = System.currentTimeMillis() / 1000
                // Minutes come from the stored total seconds, with a floor of 1, so a total of 90
                // gives 1 and 3600 gives 60. A total of zero keeps the current minutes. running is
                // set only when the flag is on and the end is still in the future, so an expired
                // timer loads as stopped.
                _state.update {
                    it.copy(
                        label = s["ct_label"] ?: "",
                        minutes = if (total > 0) (total / 60).coerceAtLeast(1) else it.minutes,
                        running = active && end > now,
                        endEpoch = end,
                        totalSec = total,
                        homeStyle = (s["ct_home_style"] ?: "0").toIntOrNull()?.coerceIn(0, 2) ?: 0,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Yüklenemedi: ${e.message}") }
            }
        }
    }

    /**
     * Labels are cut to 24 characters and minutes are held to 1..600, so start never writes more
     * than 36000 total seconds.
     */
    fun setLabel(l: String) = _state.update { it.copy(label = l.take(24)) }
    fun setMinutes(m: Int) = _state.update { it.copy(minutes = m.coerceIn(1, 600)) }

    fun setHomeStyle(style: Int) {
        val clean = style.coerceIn(0, 2)
        _state.update { it.copy(homeStyle = clean) }
        // Sayaç çalışıyorsa ct_home_style anahtarını hemen kaydet. Çalışmıyorsa
        // _state zaten doğru — sıradaki "Başlat" savePluginSettings ile yazacak.
        val st = _state.value
        // st is read after the update, so it already holds the new style. The full key set is
        // written again, not only the style. Save failures are swallowed and no error is shown.
        if (st.running && st.endEpoch > 0) {
            viewModelScope.launch {
                runCatching {
                    repository.savePluginSettings(
                        "custom_timer",
                        mapOf(
                            "ct_end_epoch" to st.endEpoch.toString(),
                            "ct_total_sec" to st.totalSec.toString(),
                            "ct_active" to "1",
                            "ct_label" to st.label,
                            "ct_home_style" to clean.toString(),
                        ),
                    )
                }
            }
        }
    }

    fun start() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                val now = System.currentTimeMillis() / 1000
                // For example, 5 minutes at now = 1000 gives a total of 300 and an end of 1300.
                val total = _state.value.minutes * 60
                val end = now + total
                repository.savePluginSettings(
                    "custom_timer",
                    mapOf(
                        "ct_end_epoch" to end.toString(),
                        "ct_total_sec" to total.toString(),
                        "ct_active" to "1",
                        "ct_label" to _state.value.label,
                        "ct_home_style" to _state.value.homeStyle.toString(),
                    ),
                )
                // Plugin ekranda etkin değilse etkinleştir.
                val isActive = runCatching {
                    // If this lookup fails, the plugin counts as inactive, so activation is tried.
                    // A failed activation is ignored and does not stop the timer from being marked
                    // running.
                    repository.getScreenPlugins().plugins.any { it.id == "custom_timer" && it.isActive }
                }.getOrDefault(false)
                if (!isActive) {
                    runCatching { repository.activateScreenPlugin("custom_timer") }
                }
                // The timer is marked running only after the save succeeds. A failed save leaves
                // running as it was and shows the error.
                _state.update { it.copy(busy = false, running = true, endEpoch = end, totalSec = total) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = "Başlatılamadı: ${e.message}") }
            }
        }
    }

    fun stop() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                // ct_home_style is not in this map, so the stored style stays the same after a
                // stop.
                repository.savePluginSettings(
                    "custom_timer",
                    mapOf(
                        "ct_active" to "0",
                        "ct_end_epoch" to "0",
                        "ct_total_sec" to "0",
                        "ct_label" to "",
                    ),
                )
                _state.update { it.copy(busy = false, running = false, endEpoch = 0L, totalSec = 0) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = "Durdurulamadı: ${e.message}") }
            }
        }
    }
}
