package com.solletro.android.features.screenmarket

/**
 * Repository errors are not caught here; callers must handle them.
 */
class LoadMarketIndexLambda(private val model: ScreenPluginViewModel) {
    suspend fun fetch(): PluginMarketIndex = model.pluginMarketRepository.fetchPluginIndex()
}
