package com.solletro.android.features.screenmarket

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

class ScreenPluginViewModel(
    private val repository: DeviceRepository,
    private val appContext: Context,
    private val pluginMarketRepository: PluginMarketRepository = PluginMarketRepository()
) : ViewModel() {
    private val _uiState = MutableStateFlow(ScreenMarketUiState())
    val uiState: StateFlow<ScreenMarketUiState> = _uiState

    private val _localSettings = mutableMapOf<String, MutableMap<String, String>>()
    private val _autoSaveJobs = mutableMapOf<String, Job>()

    /** One-click diagnostic: checks the device connection, then browses the plugin market server. */
    fun runMarketDiagnostics() {
        viewModelScope.launch {
            // Clears the previous result so a stale verdict is not shown while the new run is in
            // progress.
            _uiState.update { it.copy(isRunningDiagnostics = true, marketDiagnosticResult = null) }
            try {
                // Device checks return early from this block with a result, so the market browse
                // only runs once the device reports connected.
                val result = withContext(Dispatchers.IO) {
                    // Step 1: check device
                    val testResp = repository.testMarketConnection()
                    if (testResp != null) {
                        // A missing "connected" key counts as disconnected, but a present value
                        // that is not a boolean primitive throws and is reported through the catch
                        // below.
                        val connected = testResp["connected"]?.jsonPrimitive?.boolean ?: false
                        if (!connected) {
                            return@withContext DiagnosticResult("❌ Cihaz koptu — WiFi'yi kontrol et")
                        }
                    } else {
                        return@withContext DiagnosticResult("❌ Cihaz cevap vermedi")
                    }

                    // Step 2: server browse
                    val browseResult = pluginMarketRepository.browse()
                    // A browse failure comes back as a failed Result rather than an exception, so
                    // it becomes a message here instead of reaching the catch.
                    if (browseResult.isSuccess) {
                        val resp = browseResult.getOrThrow()
                        DiagnosticResult("✅ Market OK — ${resp.plugins.size} plugin bulundu")
                    } else {
                        DiagnosticResult("❌ Server bağlanamadı — internet/server kontrol et")
                    }
                }
                _uiState.update { it.copy(isRunningDiagnostics = false, marketDiagnosticResult = result) }
            } catch (e: Exception) {
                // marketDiagnosticResult stays null here, so the error field is what the UI shows.
                _uiState.update {
                    it.copy(
                        isRunningDiagnostics = false,
                        error = "Test başarısız: ${e.message}",
                    )
                }
            }
        }
    }

    fun clearMarketDiagnostics() {
        _uiState.update { it.copy(marketDiagnosticResult = null) }
    }

    fun loadPlugins() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // If either call throws, plugins, deviceBaseUrl and installedIds all keep their
                // previous values.
                val base = repository.getDeviceBaseUrl()
                val response = repository.getScreenPlugins()
                _uiState.update { state ->
                    state.copy(
                        plugins = response.plugins,
                        isLoading = false,
                        deviceBaseUrl = base,
                        installedIds = response.plugins.map { it.id }.toSet()
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Yüklenemedi: ${e.message}",
                    )
                }
            }
        }
    }

}
