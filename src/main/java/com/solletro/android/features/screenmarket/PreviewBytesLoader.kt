package com.solletro.android.features.screenmarket

private class PreviewBytesLoader(
    private val model: ScreenPluginViewModel,
    private val item: PluginMarketItem
) {
    /**
     * Errors propagate; the uploader skips an empty result.
     */
    suspend fun load(): ByteArray {
        return model.pluginMarketRepository.downloadPluginPreview(item)
    }
}
