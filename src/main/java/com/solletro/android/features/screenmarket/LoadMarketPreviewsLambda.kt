package com.solletro.android.features.screenmarket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class LoadMarketPreviewsLambda(private val index: PluginMarketIndex, private val model: ScreenPluginViewModel) {
    /**
     * Downloads run one after another, so previews appear in index order.
     */
    suspend fun load() {
        // Published via toMap copies, so later puts never alter an emitted state.
        val previews = mutableMapOf<String, ByteArray>()
        // An empty index returns without touching the UI state.
        for (item in index.plugins) {
            // A failed download just leaves this item without a preview
            val bytes = runCatching {
                withContext(Dispatchers.IO) {
                    LoadMarketPreviewBytesLambda(model, item).fetch()
                }
            }.getOrNull()
            if (bytes != null) {
                // A repeated id replaces the earlier preview.
                previews[item.id] = bytes
                // Publish the previews collected so far after each download
                model._uiState.update { it.copy(previews = previews.toMap()) }
            }
        }
    }
}
