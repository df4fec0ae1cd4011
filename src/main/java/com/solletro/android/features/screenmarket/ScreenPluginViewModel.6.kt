package com.solletro.android.features.screenmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenPluginViewModel(
    private val repository: DeviceRepository,
    private val pluginMarketRepository: PluginMarketRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenMarketUiState())

    /** Plugin listesini yeniler; sürümü değişen plugin'leri bildirir ve eksik render'ları tamamlar */
    fun refreshPlugins() {
        viewModelScope.launch {
            // Clears the last error so a successful refresh shows none.
            _uiState.update { it.copy(isRefreshingPlugins = true, error = null) }
            try {
                val baseUrl = repository.getDeviceBaseUrl()
                val response = repository.getScreenPlugins()
                // Read before the update below overwrites it. Only ids in both lists with a
                // changed version count. Example: old A v1, B v1 and new A v2, B v1, C v1 give
                // updated = [A] and "1 plugin güncellendi: A"; the new C is not counted.
                val oldPlugins = _uiState.value.plugins
                val updated = response.plugins.filter { new ->
                    oldPlugins.any { old -> old.id == new.id && old.version != new.version }
                }
                val installedIds = response.plugins.map { it.id }
                val resultMessage = if (updated.isNotEmpty()) {
                    "${updated.size} plugin güncellendi: ${
                        updated.joinToString { it.id }
                    }"
                } else {
                    "Plugin listesi güncellendi (${response.plugins.size} plugin)"
                }
                // The refreshing flag is cleared here, before render repair runs, so the new list
                // shows while uploads continue.
                _uiState.update {
                    it.copy(
                        isRefreshingPlugins = false,
                        plugins = response.plugins,
                        pluginResultMessage = resultMessage,
                        pluginBaseUrl = baseUrl,
                        installedPluginIds = installedIds.toSet()
                    )
                }

                // Bazı plugin'lerin render'ı hiç üretilmemiş olabilir; marketteki render_path'i
                // tanımlı olan kurulu plugin'lerin render'larını yeniden yükle.
                repairMissingRenders(installedIds)
            } catch (e: Exception) {
                // The previous plugin list stays in state; only the flag and error change.
                _uiState.update { it.copy(isRefreshingPlugins = false, error = "Yenilenemedi: ${e.message}") }
            }
        }
    }

    /**
     * Marketin plugin listesinde render'ı tanımlanmış (render_path dolu) ve cihazda kurulu olan
     * plugin'lerin render'larını indirip cihaza yükler. Tek bir plugin'deki hata diğerlerini
     * durdurmaz.
     *
     * Tüm indirme / yükleme işlemi IO dispatcher'ında çalışır.
     */
    private suspend fun repairMissingRenders(installedIds: List<String>) {
        // No installed plugins means no index fetch.
        if (installedIds.isEmpty()) return
        withContext(Dispatchers.IO) {
            // Market listesi, ekranı zaten açıkken (marketPlugins) yeniden indirmemek için
            // yerel state'ten; değilse bu fonksiyon kendi çekimini yapar.
            val marketPlugins = _uiState.value.marketPlugins.ifEmpty {
                // A failed index fetch ends the repair without any message or state change.
                runCatching { pluginMarketRepository.fetchPluginIndex().plugins }.getOrNull()
                    ?: return@withContext
            }
            marketPlugins
                .filter { it.id in installedIds && !it.render_path.isNullOrBlank() }
                .forEach { plugin ->
                    runCatching {
                        val cmiformatJson = pluginMarketRepository.downloadPluginRender(plugin)
                        // A null or blank render is skipped rather than uploaded.
                        if (!cmiformatJson.isNullOrBlank()) {
                            repository.uploadScreenPluginRender(
                                cmiformatJson.encodeToByteArray(),
                                plugin.id
                            )
                        }
                    }
                }
        }
    }
}
