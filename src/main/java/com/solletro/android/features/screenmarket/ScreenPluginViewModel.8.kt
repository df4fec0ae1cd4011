package com.solletro.android.features.screenmarket

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScreenPluginViewModel(
    private val repository: DeviceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenMarketUiState())

    // Per-plugin local settings storage
    private val _localSettings = mutableMapOf<String, MutableMap<String, String>>()

    // ---- Activate / Delete ----

    fun activatePlugin(pluginId: String) {
        viewModelScope.launch {
            try {
                repository.activateScreenPlugin(pluginId)
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Aktive edilemedi: ${e.message}") }
            }
        }
    }

    fun deletePlugin(pluginId: String, context: Context? = null) {
        viewModelScope.launch {
            try {
                // Preview files are removed only after the repository delete succeeds. If it
                // throws, they stay on disk, and a null context skips disk cleanup entirely.
                repository.deleteScreenPlugin(pluginId)
                // Delete persisted preview image or folder from disk
                context?.let { ctx ->
                    File(ctx.filesDir, "plugin_previews/$pluginId.png").delete()
                    File(ctx.filesDir, "plugin_previews/$pluginId").takeIf { it.exists() }?.deleteRecursively()
                }
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Silinemedi: ${e.message}") }
            }
        }
    }

    // ---- Plugin Settings ----

    fun loadPluginSettings(pluginId: String) {
        viewModelScope.launch {
            try {
                val settings = repository.getPluginSettings(pluginId)
                // Keep a local copy of the plugin's settings
                _localSettings.getOrPut(pluginId) { mutableMapOf() }.putAll(settings)
                // Publishes a read-only snapshot via toMap, so later merges into the local map
                // don't change state already emitted.
                _uiState.update { state ->
                    state.copy(
                        pluginSettings = state.pluginSettings.toMutableMap().apply {
                            // Because putAll merges, keys missing from a later fetch keep their
                            // earlier values.
                            put(pluginId, _localSettings[pluginId]?.toMap() ?: emptyMap())
                        }
                    )
                }
            } catch (e: Exception) {
                // A load failure is only logged and leaves the current settings and error state
                // untouched.
                println("[PluginSettings] Ayarlar yüklenemedi ($pluginId): ${e.message}")
            }
        }
    }

    fun clearAllPlugins() {
        viewModelScope.launch {
            try {
                // Delete each plugin individually; a failed delete is skipped
                _uiState.value.plugins.forEach { plugin ->
                    try { repository.deleteScreenPlugin(plugin.id) } catch (_: Exception) {}
                }
                // Reached even if every delete failed, so the outer catch reports only reload
                // errors.
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Pluginler silinemedi: ${e.message}") }
            }
        }
    }
}
