/*
 * Forwards each uiState emission from DeviceViewModel to a callback on the main dispatcher and
 * returns a FlowWatcher that stops it.
 */
package com.solletro.shared.util

import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

fun watchUiState(viewModel: DeviceViewModel, onChange: (DeviceScreenState) -> Unit): FlowWatcher {
    // Callbacks keep coming until the returned watcher is cancelled, since nothing else holds this
    // scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    viewModel.uiState
        .onEach { onChange(it) }
        .launchIn(scope)
    return FlowWatcher(scope)
}

fun defaultDeviceScreenState(): DeviceScreenState = DeviceScreenState()
