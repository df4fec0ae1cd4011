/*
 * Sets the default mode as a callback: it updates the local state first, then sends a
 * set_default_mode command with that mode through the view model.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class SetDefaultModeAction(
    private val mode: String,
    private val viewModel: DeviceViewModel,
    private val defaultModeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        defaultModeState.value = mode
        viewModel.sendRemoteControlCommand("set_default_mode", mode)
    }
}
