/*
 * Adapts clearing the view model's market diagnostics into a no-argument callback.
 */
package com.solletro.android.features.screenmarket

internal class ClearMarketDiagnosticsAction(private val viewModel: ScreenPluginViewModel) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.clearMarketDiagnostics()
    }
}
