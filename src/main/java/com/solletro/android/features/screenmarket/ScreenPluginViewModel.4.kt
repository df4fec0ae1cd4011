package com.solletro.android.features.screenmarket

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model for the screen plugin market.
 */
class ScreenPluginViewModel(
    private val repository: DeviceRepository,
    private val appContext: Context,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenMarketUiState())

    /** Outcome of pushing a plugin's render. */
    private enum class RenderPush { NOT_NEEDED, OK, FAILED }

    /** Whether a built-in definition is already installed for this device. */
    fun isBuiltinInstalled(id: String): Boolean = _uiState.value.plugins.any { it.id == id }

    /** Whether a built-in is currently the active plugin on the screen. */
    fun isBuiltinActive(id: String): Boolean =
        _uiState.value.plugins.any { it.id == id && it.isActive }

    fun installAndActivateBuiltin(def: BuiltinPluginDef) {
        viewModelScope.launch {
            // Clears any previous error and marks this id as installing. Both the success path and
            // the outer catch reset installingBuiltinId to null.
            _uiState.update {
                it.copy(
                    error = null,
                    installingBuiltinId = def.id,
                )
            }
            try {
                // Push the render before installing and activating.
                val renderPush = pushRenderIfAvailable(def.id)
                repository.installBuiltinPlugin(
                    def.id,
                    def.name,
                    def.description,
                )
                var response = repository.getScreenPlugins()
                // Activation is skipped when the freshly installed plugin is already the active
                // one.
                val alreadyActive = response.plugins.any { it.id == def.id && it.isActive }
                var activateError: String? = null
                if (!alreadyActive) {
                    try {
                        repository.activateScreenPlugin(def.id)
                    } catch (e: Exception) {
                        // A failed activation is reported but keeps the install.
                        activateError = e.message
                    }
                    // Re-read the plugin list even when activation threw, so the state reflects
                    // what the repository now reports, not the outcome of the call.
                    response = repository.getScreenPlugins()
                }
                val active = response.plugins.any { it.id == def.id && it.isActive }
                // Only FAILED counts as a render failure. NOT_NEEDED and OK both let the success
                // message show.
                val renderFailed = renderPush == RenderPush.FAILED
                _uiState.update {
                    it.copy(
                        plugins = response.plugins,
                        installingBuiltinId = null,
                        installedIds = response.plugins.map { p -> p.id }.toSet(),
                        successMessage = when {
                            // A reported render warning owns the message slot.
                            renderFailed -> null
                            active -> "${def.name} aktif edildi!"
                            else -> "${def.name} yüklendi (pasif)."
                        },
                        // The render warning takes precedence over the activation error.
                        error = when {
                            renderFailed -> "${def.name} yüklendi ama görünüm dosyası " +
                                "cihaza gönderilemedi. Cihaz internete bağlıysa görünümü " +
                                "kendisi indirir; olmazsa tekrar kurun."
                            // An activation error is shown only if the refreshed list still
                            // reports the plugin inactive. If activation threw but the plugin
                            // ended up active, the error is dropped.
                            !active -> activateError
                            else -> null
                        },
                    )
                }
                // Sync data right away for the news and currency built-ins once active.
                if (active) {
                    // Only these two ids trigger an immediate sync. Any other built-in does
                    // nothing here.
                    when (def.id) {
                        "haberler" -> DataUpdateWorker.syncNow(appContext, "haberler")
                        "doviz" -> DataUpdateWorker.syncNow(appContext, "doviz")
                    }
                }
            } catch (e: Exception) {
                // Install and list-fetch failures land here. Activation failures are caught
                // separately and never reach this block.
                _uiState.update {
                    it.copy(error = "Kurulamadı: ${e.message}", installingBuiltinId = null)
                }
            }
        }
    }

}
