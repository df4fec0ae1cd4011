/*
 * Sends the open_menu remote command, then sets the shared runtime state to MODE_MAIN_MENU with
 * the second copy argument null, and calls refreshStatsSoon.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

internal class RemoteControlScreen2OpenMenuAction(
    val viewModel: DeviceViewModel,
    val runtimeState: MutableState<RemoteRuntimeState>,
    val scope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.sendRemoteControlCommand("open_menu")
        // The state is set locally right after the send, in the same order as the other quick
        // actions.
        runtimeState.value = runtimeState.value.copy("MODE_MAIN_MENU", null)
        refreshStatsSoon(scope, viewModel)
    }
}
