package com.solletro.android.features.screenmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenPluginViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(ScreenMarketUiState())

    // Installs a plugin picked from the market, uploads its files, activates it
    // and publishes the outcome to the UI state.
    fun installPluginFromMarket(item: PluginMarketItem) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    installingPluginId = item.id,
                    error = null,
                    infoMessage = null
                )
            }
            try {
                val firmwareBuild = withContext(Dispatchers.IO) { fetchFirmwareBuild() }
                // A build of zero or less skips the check, so an unknown firmware build is treated
                // as compatible. For example, a minimum of 120 on build 110 stops here, but on
                // build 0 it proceeds.
                if (firmwareBuild > 0 && item.min_firmware_build > firmwareBuild) {
                    _uiState.update {
                        it.copy(
                            installingPluginId = null,
                            error = "Device firmware update required."
                        )
                    }
                    return@launch
                }

                val downloadedManifest = withContext(Dispatchers.IO) { manifestJson(item) }
                val downloadedSchema = withContext(Dispatchers.IO) { schemaJson(item) }
                val downloadedPreviewBytes = withContext(Dispatchers.IO) { previewBytes(item) }
                val downloadedRenderJson = withContext(Dispatchers.IO) { renderJson(item) }
                // Plugin dosyalarını cihaza yükle — render varsa ama yüklenemediyse cihaz çizemez.
                val expectsRender = !item.render_path.isNullOrBlank()
                // This is set only through the callback. If the callback never runs, the upload
                // counts as failed.
                var renderUploadOk = false
                withContext(Dispatchers.IO) {
                    uploadRender(
                        downloadedManifest,
                        item,
                        downloadedSchema,
                        downloadedPreviewBytes,
                        downloadedRenderJson
                    ) { ok -> renderUploadOk = ok }
                }
                // This is never true when the item has no render path, whatever the upload
                // reported.
                val renderBroken = expectsRender && !renderUploadOk

                // Aktif etmeyi dene; hata mesajı yalnızca plugin listede aktif görünmüyorsa gösterilir.
                var activateError: String? = null
                // An activation failure does not abort the install. The plugin list is re-read,
                // and this message is shown only if the plugin is not active.
                try {
                    withContext(Dispatchers.IO) { activate(item) }
                } catch (e: Exception) {
                    activateError = e.message
                }

                // Güncel listeden: kurulu + aktif mi?
                val response = withContext(Dispatchers.IO) { fetchPlugins() }
                val installedActive = response.plugins.any { it.id == item.id && it.isActive }

                _uiState.update {
                    it.copy(
                        installingPluginId = null,
                        plugins = response.plugins,
                        error = when {
                            // A render failure takes precedence over any activation error.
                            renderBroken -> "${item.name} yüklendi ama görünüm dosyası (render.json) cihaza gönderilemedi. Cihaz internete bağlıysa görünümü kendisi indirecek; olmazsa marketten tekrar yükleyin."
                            !installedActive -> activateError
                            else -> null
                        },
                        infoMessage = when {
                            // No success message is shown next to the render error.
                            renderBroken -> null
                            installedActive -> "${item.name} yüklendi ve aktif edildi."
                            else -> "${item.name} yüklendi (pasif)."
                        },
                        installedMarketPluginIds = response.plugins.map { p -> p.id }.toSet()
                    )
                }
            } catch (e: Exception) {
                // This catches failures from the firmware fetch, downloads, upload and list fetch.
                // It always clears installingPluginId.
                _uiState.update {
                    it.copy(installingPluginId = null, error = "Plugin yuklenemedi: ${e.message}")
                }
            }
        }
    }

}
