package com.solletro.android.features.screenmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ScreenPluginViewModel(
    private val repository: DeviceRepository,
    private val pluginMarketRepository: PluginMarketRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenMarketUiState())

    /** Render gönderiminin sonucu. */
    private enum class RenderPush { NOT_NEEDED, OK, FAILED }

    private suspend fun pushRenderIfAvailable(pluginId: String): RenderPush = withContext(Dispatchers.IO) {
        // Uses the cached market list first, then fetches the index; a failed fetch counts as not
        // found and yields NOT_NEEDED, not FAILED.
        val market = _uiState.value.marketPlugins.find { it.id == pluginId }
            ?: runCatching { pluginMarketRepository.fetchPluginIndex().plugins }
                .getOrNull()?.find { it.id == pluginId }
            ?: return@withContext RenderPush.NOT_NEEDED

        if (market.render_path.isNullOrBlank()) return@withContext RenderPush.NOT_NEEDED

        val renderJson = runCatching { pluginMarketRepository.downloadPluginRender(market) }
            .getOrNull()
        // A failed or blank download is FAILED, unlike a missing render path.
        if (renderJson.isNullOrBlank()) return@withContext RenderPush.FAILED

        // Önce plugin id'siyle dene.
        val bytes = renderJson.encodeToByteArray()
        // At most two uploads; the second runs only if the first throws, since || short-circuits.
        val uploadedWithDefault = runCatching { repository.uploadScreenPluginRender(bytes, pluginId) }.isSuccess ||
            // İlk yükleme başarısız olursa aynı id ile bir kez daha dene.
            runCatching { repository.uploadScreenPluginRender(bytes, pluginId) }.isSuccess
        if (uploadedWithDefault) RenderPush.OK else RenderPush.FAILED
    }

    /**
     * Built-in bir plugin'i aktif yapar ve plugin listesini yeniler.
     */
    fun toggleBuiltin(id: String) {
        viewModelScope.launch {
            try {
                repository.activateScreenPlugin(id)

                // State'i güncelle
                val updated = repository.getScreenPlugins()
                _uiState.update {
                    it.copy(
                        plugins = updated.plugins,
                        installedPluginIds = updated.plugins.map { p -> p.id }.toSet()
                    )
                }
            } catch (e: Exception) {
                // Any exception from activation or reload leaves plugins unchanged and only sets
                // the message.
                _uiState.update { it.copy(errorMessage = "Güncellenemedi: ${e.message}") }
            }
        }
    }

}
