package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPlugin

/**
 * Every field has a default, so ScreenMarketUiState() is the empty starting state, and a null
 * message field means there is nothing to show. Equality compares the marketPreviewBytes arrays by
 * reference, not by content.
 */
data class ScreenMarketUiState(
    val plugins: List<ScreenPlugin> = emptyList(),
    val isLoading: Boolean = false,
    val uploadStep: String? = null,
    val error: String? = null,
    val marketError: String? = null,
    val uploadError: String? = null,
    val successMessage: String? = null,
    val previewBaseUrl: String = "http://pucks.local",
    val memoryWarning: MemoryWarning? = null,
    /** Per-plugin settings values (pluginId -> { settingId -> value }) */
    val pluginSettings: Map<String, Map<String, String>> = emptyMap(),
    /** Id of built-in plugin currently being installed, or null */
    val installingBuiltinId: String? = null,
    val marketPlugins: List<PluginMarketItem> = emptyList(),
    val marketPreviewBytes: Map<String, ByteArray> = emptyMap(),
    val installingPluginId: String? = null,
    /** Set of remote plugin IDs that are installed. */
    val installedPluginIds: Set<String> = emptySet(),
    val marketDiagnosticResult: String? = null,
    val isRunningDiagnostics: Boolean = false,
    val isRefreshingPlugins: Boolean = false,
)
