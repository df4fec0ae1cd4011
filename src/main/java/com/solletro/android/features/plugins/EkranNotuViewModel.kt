/*
 * Keeps the note editor state in a StateFlow and applies each UI edit as an atomic copy. On save,
 * it first checks that the ekran_notu plugin is active, then sends every setting as a string map.
 * Overflow mode 1 is tied to note length: a long note drops it, and requests for it are refused. A
 * save sets isSending, then sets either sendSuccess for a short while or an error.
 */
package com.solletro.android.features.plugins

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EkranNotuViewModel(
    private val repository: DeviceRepository
) : ViewModel() {

    private val _state = MutableStateFlow(EkranNotuUiState())
    val state: StateFlow<EkranNotuUiState> = _state

    fun onNoteChanged(text: String) {
        _state.update {
            // Eğer not 180 karakteri geçiyorsa "Uygun" (fit) modunu otomatik klasiğe (overflow 0) çek
            val newOverflow = if (text.length > EKRAN_NOTU_FIT_MAX_LEN && it.overflow == 1) 0 else it.overflow
            it.copy(noteText = text, overflow = newOverflow)
        }
    }

    fun onFontSizeChanged(size: Float) {
        // Fractional slider values are truncated, so 17.9 becomes 17; no range is enforced here.
        _state.update { it.copy(fontSize = size.toInt()) }
    }

    fun onTextColorChanged(color: Color) {
        _state.update { it.copy(textColor = color) }
    }

    fun onBgColorChanged(color: Color) {
        _state.update { it.copy(bgColor = color) }
    }

    fun onStyleToggled(bit: Int) {
        // XOR flips only the given bit: mask 3 with bit 2 gives 1, and applying it twice restores
        // the mask.
        _state.update { it.copy(styleMask = it.styleMask xor bit) }
    }

    fun onOverflowChanged(mode: Int) {
        _state.update {
            // A fit request while the note is too long leaves the state untouched; other values
            // are clamped, so 5 becomes 2.
            if (mode == 1 && !it.fitAllowed) it else it.copy(overflow = mode.coerceIn(0, 2))
        }
    }

    fun onScrollSpeedChanged(v: Float) {
        _state.update { it.copy(scrollSpeed = v.toInt().coerceIn(0, 100)) }
    }

    private fun Color.toHex(): String {
        // Channels are floats from 0 to 1 scaled to bytes, so 0.5 gives 127, then formatted as
        // #RRGGBB with alpha dropped.
        val r = (this.red * 255).toInt().coerceIn(0, 255)
        val g = (this.green * 255).toInt().coerceIn(0, 255)
        val b = (this.blue * 255).toInt().coerceIn(0, 255)
        return String.format("#%02X%02X%02X", r, g, b)
    }

    fun save() {
        viewModelScope.launch {
            _state.update { it.copy(isSending = true, error = null) }
            try {
                // Plugin kurulum kontrolü
                val plugins = repository.getScreenPlugins()
                val installed = plugins.plugins.any { it.id == "ekran_notu" && it.isActive }

                if (!installed) {
                    _state.update { 
                        it.copy(isSending = false, error = "Plugin henüz kurulmamış. Pluginler ekranından önce \"Ekran Notu\" pluginini kurun.") 
                    }
                    return@launch
                }

                // Reads the latest state after the suspending plugin check, so edits made in the
                // meantime are sent.
                val s = _state.value
                val settings = mapOf(
                    "not" to s.noteText,
                    "boyut" to s.fontSize.toString(),
                    "yazi_rengi" to s.textColor.toHex(),
                    "arka_rengi" to s.bgColor.toHex(),
                    "stil" to s.styleMask.toString(),
                    "tasma" to s.overflow.toString(),
                    "hiz" to s.scrollSpeed.toString()
                )

                repository.savePluginSettings("ekran_notu", settings)
                _state.update { it.copy(isSending = false, sendSuccess = true) }
                // 1.5 saniye sonra başarı durumunu sıfırla
                delay(1500)
                _state.update { it.copy(sendSuccess = false) }
            } catch (e: Exception) {
                // Any exception from either repository call lands here, clearing isSending and
                // exposing the message.
                _state.update { it.copy(isSending = false, error = "Gönderilemedi: ${e.message}") }
            }
        }
    }
}
