package com.solletro.android.features.screenmarket

private class RenderJsonLoader(
    private val model: ScreenPluginViewModel,
    private val item: PluginMarketItem
) {
    suspend fun load(): String? {
        // Any download error becomes null, so the uploader skips the render step.
        return runCatching {
            model.pluginMarketRepository.downloadPluginRender(item)
        }.getOrNull()
    }
}
