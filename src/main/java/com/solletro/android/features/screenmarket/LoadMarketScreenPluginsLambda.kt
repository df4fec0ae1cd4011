package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPluginsResponse

/**
 * Same call as InstallFromMarketResponseLambda; results are not kept here.
 */
class LoadMarketScreenPluginsLambda(private val model: ScreenPluginViewModel) {
    suspend fun fetch(): ScreenPluginsResponse = model.repository.getScreenPlugins()
}
