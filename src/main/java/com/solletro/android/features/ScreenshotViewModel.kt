/*
 * Fetches one device screenshot from the repository and exposes a loading flag, an error text and
 * the accepted raw image bytes as state flows. fetch runs in viewModelScope, sets loading, clears
 * the previous error, and accepts only GT56 data of the exact expected length. Anything else, or
 * any exception, becomes an error message. Loading is reset in finally on every path, and a failed
 * fetch leaves the last accepted image in place.
 */
package com.solletro.android.features

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ScreenshotViewModel(private val repository: DeviceRepository) : ViewModel() {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _image = MutableStateFlow<ByteArray?>(null)
    val image: StateFlow<ByteArray?> = _image

    fun fetch() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the old error so that a retry does not show a stale message; the image is not
            // reset here.
            _error.value = null
            try {
                val data = repository.getScreenshot()
                // "BM" bitmap signature
                val isBmp = data.size >= 54 && data[0] == 0x42.toByte() && data[1] == 0x4D.toByte()
                // "GT56" signature
                val isGt56 = data.size >= 12 && data[0] == 0x47.toByte() &&
                    data[1] == 0x54.toByte() &&
                    data[2] == 0x35.toByte() &&
                    data[3] == 0x36.toByte()

                // 12-byte header followed by 240x240 pixels at 2 bytes each
                if (isGt56 && data.size == 240 * 240 * 2 + 12) {
                    // Only exactly 240*240*2+12 = 115212 bytes reach this line, and they are
                    // stored as received.
                    _image.value = data
                } else {
                    // A BMP reply gets its own message. A GT56 header with the wrong length falls
                    // into the hex-dump branch like any other data.
                    _error.value = "ESP32: " + when {
                        isBmp -> "BMP formatı artık kabul edilmiyor."
                        else -> {
                            // Hex of at most the first 16 bytes, for example bytes 1 and 255 give
                            // "01 FF"; take copes with shorter arrays.
                            val first = data.take(16).joinToString(" ") { b -> "%02X".format(b) }
                            "Invalid screenshot size=${data.size}, head=$first"
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception without a message falls back to its class name, so the keyword
                // checks below always have text to test.
                val message = e.message ?: e::class.java.simpleName
                // The checks are case-insensitive and run in this order, so a message containing
                // both "timeout" and "connect" is reported as a timeout.
                _error.value = when {
                    message.contains("timeout", ignoreCase = true) -> "Bağlantı zaman aşımına uğradı. ESP32 meşgul olabilir."
                    message.contains("connect", ignoreCase = true) ||
                        message.contains("refused", ignoreCase = true) -> "ESP32'ye bağlanılamadı. IP adresini kontrol edin."
                    else -> "Hata: $message"
                }
                println("[Screenshot] ${e::class.java.simpleName}: $message")
            } finally {
                _isLoading.value = false
            }
        }
    }
}
