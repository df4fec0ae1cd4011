package com.solletro.android.features.screenmarket

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScreenPluginViewModel(
    private val repository: DeviceRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenMarketUiState())
    private val _localSettings = mutableMapOf<String, MutableMap<String, String>>()
    private val _autoSaveJobs = mutableMapOf<String, Job>()

    fun deleteMedia() {
        viewModelScope.launch {
            try {
                repository.deleteMedia()
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Medya silinemedi: ${e.message}") }
            }
        }
    }

    fun clearMemoryWarning() {
        _uiState.update { it.copy(memoryWarning = null) }
    }

    /**
     * Stores a plugin setting locally right away and persists it only after a short idle time.
     */
    fun updateLocalSetting(pluginId: String, key: String, value: String) {
        val settingsMap = _localSettings.getOrPut(pluginId) { mutableMapOf() }
        settingsMap[key] = value

        _uiState.update { state ->
            val currentUiSettings = state.pluginSettings.toMutableMap()
            currentUiSettings[pluginId] = _localSettings[pluginId]?.toMap() ?: emptyMap() // Copy to trigger StateFlow change
            state.copy(pluginSettings = currentUiSettings)
        }

        // Cancel any previous auto-save job for this plugin
        _autoSaveJobs[pluginId]?.cancel()

        // Start a new auto-save job after a delay
        _autoSaveJobs[pluginId] = viewModelScope.launch {
            // Debounce: each call cancels the previous job, so only a pause of 600 ms after the
            // last edit reaches the repository.
            delay(600)
            // The map is read when the timer fires, so every key edited during the burst is saved
            // together.
            val finalMap = _localSettings[pluginId] ?: return@launch
            try {
                repository.savePluginSettings(pluginId, finalMap)
            } catch (_: Exception) {
                // Auto-save failures are ignored
            }
        }
    }

    fun saveSettings(pluginId: String) {
        // Returns silently when this plugin has no local edits. A pending auto-save for it is not
        // cancelled, so the same map may be saved again.
        val settingsMap = _localSettings[pluginId] ?: return
        viewModelScope.launch {
            try {
                repository.savePluginSettings(pluginId, settingsMap)
                _uiState.update { it.copy(successMessage = "Ayarlar kaydedildi") }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Ayarlar kaydedilemedi: ${e.message}") }
            }
        }
    }

    fun clearMessages() {
        _uiState.update { it.copy(errorMessage = null, infoMessage = null, successMessage = null) }
    }

    /**
     * Queries the tree URI's display-name column to get the folder name.
     * Returns an empty string when it cannot be read.
     */
    private fun getFolderName(context: Context, treeUri: Uri): String {
        return try {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
            context.contentResolver.query(
                docUri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else ""
            } ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Validates the plugin manifest and returns an error message or null if valid.
     */
    private fun validateManifest(
        manifest: org.json.JSONObject,
        folderName: String,
    ): String? {
        val requiredFields = listOf("id", "name", "description", "version")
        for (field in requiredFields) {
            if (!manifest.has(field) || manifest.getString(field).isBlank()) {
                return "manifest.json içinde '$field' alanı eksik veya boş."
            }
        }

        // The required-field loop has already ensured "id" exists and is non-blank.
        val id = manifest.getString("id")
        // Allows 1 to 32 characters from a-z, 0-9, '-' and '_'. For example, "my_plugin" passes
        // and "My-Plugin" fails.
        val pattern = Regex("^[a-z0-9_-]{1,32}$")
        if (!pattern.matches(id)) {
            return "Plugin id'si yalnızca küçük harf, rakam, - veya _ içerebilir (max 32 karakter).\nGeçerli örnek: \"my_plugin\""
        }

        // An empty folder name, as returned when the name cannot be read, skips this check.
        if (folderName.isNotBlank() && folderName != id) {
            return "Klasör adı (\"$folderName\") ile manifest id'si (\"$id\") eşleşmiyor."
        }

        // A missing key reads as "", which fails the check.
        val res = manifest.optString("target_resolution", "")
        if (res != "240x240") {
            return "target_resolution \"240x240\" olmalıdır. (Mevcut: \"$res\")"
        }

        // A missing or non-numeric value reads as -1, which is rejected.
        if (manifest.optInt("schema_version", -1) != 1) {
            return "schema_version 1 olmalıdır. (Mevcut: ${manifest.optInt("schema_version", -1)})"
        }

        return null
    }

    private enum class RenderPush { NOT_NEEDED, OK, FAILED }
}
