/*
 * Wraps a full reset of the view model as one () -> Unit callback.
 */
package com.solletro.android.features.screenmarket

/** 清除全部插件、删除媒体并清除内存警告。 */
internal class ScreenMarketClearAll(private val viewModel: ScreenPluginViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearAllPlugins()
        viewModel.deleteMedia()
        viewModel.clearMemoryWarning()
    }
}
