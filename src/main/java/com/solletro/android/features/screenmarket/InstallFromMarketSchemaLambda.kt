package com.solletro.android.features.screenmarket

/**
 * The schema comes back as one String for the item fixed at construction.
 */
class InstallFromMarketSchemaLambda(private val model: ScreenPluginViewModel, private val item: PluginMarketItem) {
    suspend fun fetch(): String = model.pluginMarketRepository.downloadPluginSchema(item)
}
