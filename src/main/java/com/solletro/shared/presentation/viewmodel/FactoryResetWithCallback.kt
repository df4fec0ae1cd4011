package com.solletro.shared.presentation.viewmodel

/**
 * Suspends until factoryReset finishes, then calls onDone in the same coroutine.
 */
suspend fun factoryResetWithCallback(
    viewModel: DeviceViewModel,
    onDone: () -> Unit = {},
) {
    // Failures of the reset are ignored; onDone runs either way
    runCatching {
        viewModel.deviceRepository.factoryReset()
    }
    onDone()
}
