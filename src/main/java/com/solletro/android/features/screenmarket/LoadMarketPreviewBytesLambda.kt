package com.solletro.android.features.screenmarket

/**
 * The whole preview is held in memory; exceptions reach the caller uncaught.
 */
class LoadMarketPreviewBytesLambda(private val model: ScreenPluginViewModel, private val item: PluginMarketItem) {
    suspend fun fetch(): ByteArray = model.pluginMarketRepository.downloadPluginPreview(item)
}
