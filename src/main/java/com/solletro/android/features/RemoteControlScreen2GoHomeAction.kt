/*
 * Sends the go_home remote command through the view model, then sets the shared runtime state to
 * MODE_CLOCK and finally calls refreshStatsSoon with the scope and view model.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

internal class RemoteControlScreen2GoHomeAction(
    val viewModel: DeviceViewModel,
    val runtimeState: MutableState<RemoteRuntimeState>,
    val scope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.sendRemoteControlCommand("go_home")
        // The local mode changes right after the command is sent; this call does not wait for any
        // reply from the device.
        runtimeState.value = runtimeState.value.copy("MODE_CLOCK", null)
        refreshStatsSoon(scope, viewModel)
    }
}
