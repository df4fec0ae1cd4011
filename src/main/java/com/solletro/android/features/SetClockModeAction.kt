/*
 * Sends the remote command that switches the device into clock mode, without activating any clock
 * face.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

private class SetClockModeAction(
    private val viewModel: DeviceViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.sendRemoteControlCommand("set_mode", "MODE_CLOCK")
    }
}
