package com.solletro.android.features.screenmarket

private class ManifestJsonLoader(
    private val model: ScreenPluginViewModel,
    private val item: PluginMarketItem
) {
    /**
     * Download errors propagate, unlike in the render loader.
     */
    suspend fun load(): String {
        return model.pluginMarketRepository.downloadPluginManifest(item)
    }
}
