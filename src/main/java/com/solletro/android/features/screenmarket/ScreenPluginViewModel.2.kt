package com.solletro.android.features.screenmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.data.remote.ScreenPluginsResponse
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenPluginViewModel(
    private val repository: DeviceRepository,
    private val cacheStore: DeviceUiCacheStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenMarketUiState())

    fun loadPluginMarket() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, marketError = null) }

            // A failed lookup becomes null, so the previously stored previewBaseUrl is kept below.
            val resolvedBaseUrl = runCatching { repository.getDeviceBaseUrl() }.getOrNull()
            var installedResponse: ScreenPluginsResponse? = null
            // Up to three attempts, waiting a little longer after each failure
            var attempt = 1
            while (attempt < 4) {
                installedResponse = runCatching {
                    withContext(Dispatchers.IO) { loadInstalledPlugins() }
                }.getOrNull()
                if (installedResponse != null) break
                // Backoff grows linearly: 400 ms after the first failure, then 800 ms, then 1200
                // ms.
                delay(attempt * 400L)
                attempt++
            }

            // If every attempt failed, the last known plugin list and installed IDs are kept; the
            // error is set only when there is nothing to show.
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    plugins = installedResponse?.plugins ?: state.plugins,
                    error = if (installedResponse == null && state.plugins.isEmpty()) {
                        "Cihaza ulaşılamadı — kurulu plugin durumu alınamadı"
                    } else {
                        state.error
                    },
                    previewBaseUrl = resolvedBaseUrl ?: state.previewBaseUrl,
                    installedPluginIds = installedResponse?.plugins?.map { it.id }?.toSet()
                        ?: state.installedPluginIds
                )
            }

            try {
                val remotePlugins = withContext(Dispatchers.IO) { loadPluginIndex() }

                _uiState.update { state ->
                    state.copy(
                        marketError = null,
                        marketPlugins = remotePlugins.plugins.sortedBy { it.id }
                    )
                }

                // This runs in its own coroutine, so a failure there cannot reach the catch below
                // and wipe the market list.
                viewModelScope.launch {
                    onPluginIndexLoaded(remotePlugins)
                }
            } catch (e: Exception) {
                // Only the market data is cleared here; installed plugins stay as they are.
                _uiState.update { state ->
                    state.copy(
                        marketError = "Plugin market is temporarily unavailable.",
                        marketPlugins = emptyList(),
                        pluginStates = emptyMap()
                    )
                }
            }
        }
    }
}
