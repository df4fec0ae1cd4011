/*
 * Resolves a shared deferred with the IP when the repository confirms a connection.
 */
package com.solletro.shared.presentation.viewmodel

import kotlinx.coroutines.CompletableDeferred

internal suspend fun checkConnectionAndComplete(
    viewModel: DeviceViewModel,
    ip: String,
    deferredResult: CompletableDeferred<String?>,
) {
    val isConnected = viewModel.deviceRepository.checkConnection(ip)
    // First connected IP wins; later ones change nothing.
    if (isConnected && !deferredResult.isCompleted) {
        deferredResult.complete(ip)
    }
}
