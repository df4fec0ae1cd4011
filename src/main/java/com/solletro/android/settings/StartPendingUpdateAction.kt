/*
 * Binds one PendingFirmwareUpdate to the view model and the screen's state holders, and exposes
 * starting its flash as a no-argument function for a button. The pending value is captured when
 * the instance is built and is kept apart from the pendingUpdate holder, so a later write to that
 * holder does not change which update this instance starts.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Starts flashing the given pending firmware update.
 */
internal class StartPendingUpdateAction(
    private val pending: PendingFirmwareUpdate,
    private val deviceViewModel: DeviceViewModel,
    private val oldVersionText: MutableState<String>,
    private val newVersionText: MutableState<String>,
    private val updateState: MutableState<UpdateState>,
    private val progressInfo: MutableState<FirmwareUpdateProgress?>,
    private val statusText: MutableState<String?>,
    private val pendingUpdate: MutableState<PendingFirmwareUpdate?>
) : Function0<Unit> {
    /**
     * Arguments are passed in a different order than the constructor's, with the captured pending
     * update last.
     */
    override fun invoke() = startPendingFirmwareUpdate(
        deviceViewModel, oldVersionText, newVersionText, updateState,
        progressInfo, statusText, pendingUpdate, pending
    )
}
