/*
 * Activates the clock face with the given id, then sends a remote command that switches the device
 * into clock mode.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class ActivateClockFaceHandler(
    private val viewModel: DeviceViewModel
) : (String) -> Unit {

    override fun invoke(id: String) {
        viewModel.activateClockFace(id)
        viewModel.sendRemoteControlCommand("set_mode", "MODE_CLOCK")
    }
}
