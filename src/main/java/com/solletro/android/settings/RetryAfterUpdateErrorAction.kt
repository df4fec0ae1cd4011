/*
 * Wraps handleRetryAfterUpdateError as a no-argument function, so a button can trigger it with the
 * view model and six state holders it captured when built. Each call forwards the same holder
 * objects, not snapshots of their values, so the handler works on whatever they hold at click
 * time.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class RetryAfterUpdateErrorAction(
    private val deviceViewModel: DeviceViewModel,
    private val statusText: MutableState<String?>,
    private val updateState: MutableState<UpdateState>,
    private val progressInfo: MutableState<FirmwareUpdateProgress?>,
    private val pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    private val oldVersionText: MutableState<String>,
    private val newVersionText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() = handleRetryAfterUpdateError(
        deviceViewModel, statusText, updateState, progressInfo, pendingUpdate, oldVersionText, newVersionText
    )
}
