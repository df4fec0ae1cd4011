/*
 * Builds a callback for cleaning up an interrupted transfer. On success it reruns the precheck
 * with a cleanup notice. On failure it shows an error status and sets the Error state.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState

import com.solletro.shared.data.model.SelfUpdateStatusResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal fun handleRetryRecoveredCallback(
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
            message = "Yarım kalan aktarım temizlendi."
        )
    } else {
        // Unlike the message-based variant, only the recovery message or a fixed fallback is used.
        statusText.value = humanUpdateError(recoverMessage ?: "Yarım kalan güncelleme temizlenemedi.")
        updateState.value = UpdateState.Error
    }
}
