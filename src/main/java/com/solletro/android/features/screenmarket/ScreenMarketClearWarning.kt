/*
 * Callback form of the view model's memory warning reset.
 */
package com.solletro.android.features.screenmarket

/** 仅清除内存警告。 */
internal class ScreenMarketClearWarning(private val viewModel: ScreenPluginViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearMemoryWarning()
    }
}
