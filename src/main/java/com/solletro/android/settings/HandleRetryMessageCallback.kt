/*
 * Builds a callback for a recovery attempt that ignores the status response. On success it reruns
 * the precheck with a recovery-started notice. On failure it sets an error status and moves the
 * update into the Error state.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState

import com.solletro.shared.data.model.SelfUpdateStatusResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal fun handleRetryMessageCallback(
    message: String?,
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    updateState: MutableState<UpdateState>
): (Boolean, SelfUpdateStatusResponse?, String?) -> Unit = { recovered, _, recoverMessage ->
    if (recovered) {
        rerunPrecheckAfterRecovery(
            deviceViewModel = deviceViewModel,
            statusText = statusText,
            pendingUpdate = pendingUpdate,
            updateState = updateState,
            message = "Kurtarma başlatıldı."
        )
    } else {
        // The recovery's own message wins, then the captured message, then a fixed fallback. For
        // example, a null recoverMessage with message "timeout" shows humanUpdateError("timeout").
        statusText.value = humanUpdateError(recoverMessage ?: message ?: "Kurtarma başlatılamadı.")
        updateState.value = UpdateState.Error
    }
}
