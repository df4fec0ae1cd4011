package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPluginsResponse

/**
 * Every fetch repeats the repository call; nothing is stored on this object.
 */
class InstallFromMarketResponseLambda(private val model: ScreenPluginViewModel) {
    suspend fun fetch(): ScreenPluginsResponse = model.repository.getScreenPlugins()
}
