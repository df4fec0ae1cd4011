package com.solletro.android.features.screenmarket

private class ScreenPluginActivator(
    private val model: ScreenPluginViewModel,
    private val item: PluginMarketItem
) {
    /**
     * Only the id is sent; errors reach the caller uncaught.
     */
    suspend fun activate() {
        model.repository.activateScreenPlugin(item.id)
    }
}
