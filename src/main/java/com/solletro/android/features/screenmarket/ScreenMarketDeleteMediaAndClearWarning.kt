/*
 * Callback that removes media, then clears the memory warning, in that order.
 */
package com.solletro.android.features.screenmarket

/** 删除媒体并清除内存警告。 */
internal class ScreenMarketDeleteMediaAndClearWarning(
    private val viewModel: ScreenPluginViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMedia()
        viewModel.clearMemoryWarning()
    }
}
