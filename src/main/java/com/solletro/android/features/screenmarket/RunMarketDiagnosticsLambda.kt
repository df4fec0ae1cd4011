/*
 * Runs market diagnostics by delegating to the view model's plugin market repository.
 */
package com.solletro.android.features.screenmarket

class RunMarketDiagnosticsLambda(private val model: ScreenPluginViewModel) {
    suspend fun run(): DiagnosticResult = model.pluginMarketRepository.runDiagnostics()
}
