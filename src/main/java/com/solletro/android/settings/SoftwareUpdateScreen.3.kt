package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Shows the Updating state and waits for the device to finish an update it is already applying.
 * The pending file is kept on failure so it can be retried.
 */
private fun pollExistingUpdateCompletion(
    deviceViewModel: DeviceViewModel,
    updateState: MutableState<UpdateState>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    statusText: MutableState<String?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>
) {
    updateState.value = UpdateState.Updating
    progressInfo.value = FirmwareUpdateProgress(3, null, "Cihaz güncellemeyi tamamlıyor")
    statusText.value = "Cihaz güncellemeyi tamamlıyor. Lütfen bekleyin."
    val pending = pendingUpdate.value
    deviceViewModel.pollSelfMigrationCompletion(
        expectedVersion = pending?.selectedMetadata?.version?.takeIf { it.isNotBlank() },
        expectedBuild = pending?.selectedMetadata?.build,
        onProgress = { stage, percent, message ->
            progressInfo.value = FirmwareUpdateProgress(stage, percent, message)
            statusText.value = formatFirmwareProgress(progressInfo.value!!)
        },
        onStatus = { message ->
            statusText.value = message
        },
        onComplete = { success, message ->
            if (success) {
                updateState.value = UpdateState.Success
                // Clearing the pending file here makes later retries land on Idle, since the other
                // paths choose FileSelected only while a file is still held.
                pendingUpdate.value = null
                progressInfo.value = null
                statusText.value = message ?: "Güncelleme başarıyla tamamlandı!"
                // The precheck result is ignored in this callback.
                deviceViewModel.getSelfUpdatePrecheck { _, _, _ -> }
                deviceViewModel.getDeviceStats()
            } else {
                updateState.value = UpdateState.Error
                statusText.value = humanUpdateError(message ?: "Güncelleme doğrulanamadı.")
            }
        }
    )
}

private fun rerunPrecheckAfterRecovery(
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    updateState: MutableState<UpdateState>,
    message: String
) {
    statusText.value = message
    deviceViewModel.getSelfUpdatePrecheck { ok, precheck, recheckMessage ->
        if (ok || precheck?.ok == true) {
            statusText.value = "Kurtarma tamamlandı. Güncellemeyi tekrar başlatabilirsiniz."
            updateState.value = if (pendingUpdate.value != null) UpdateState.FileSelected else UpdateState.Idle
        } else {
            statusText.value = humanUpdateError(
                recheckMessage ?: precheck?.reason ?: "Kurtarma sonrası cihaz hazır değil."
            )
            updateState.value = UpdateState.Error
        }
    }
}

/**
 * Queries the device's update state after an error and picks between resuming, recovering, waiting
 * or resetting.
 */
private fun handleRetryAfterUpdateError(
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String?>,
    updateState: MutableState<UpdateState>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>
) {
    statusText.value = "Kurtarma durumu kontrol ediliyor..."
    deviceViewModel.getSelfUpdateStatus { _, status, infoMessage ->
        if (status == null) {
            statusText.value = "Cihaz yeniden başlıyor, bağlantı bekleniyor..."
            pollExistingUpdateCompletion(
                deviceViewModel = deviceViewModel,
                updateState = updateState,
                progressInfo = progressInfo,
                statusText = statusText,
                pendingUpdate = pendingUpdate
            )
            return@getSelfUpdateStatus
        }

        // Device states are matched in upper case, so any casing is accepted.
        when (status.state.uppercase()) {
            "RECEIVING" -> {
                val pending = pendingUpdate.value
                // Resume only when the device's partial transfer has the same size and SHA-256
                // (hex compared case-insensitively) as the file held here. Otherwise the partial
                // transfer is cleared rather than continued with different bytes.
                val localMatches = pending != null &&
                    status.expected_size == pending.bytes.size &&
                    status.sha256.equals(pending.sha256, ignoreCase = true)
                if (localMatches) {
                    statusText.value = "Yarım kalan aktarım sürdürülüyor..."
                    startPendingFirmwareUpdate(
                        deviceViewModel = deviceViewModel,
                        oldVersionText = oldVersionText,
                        newVersionText = newVersionText,
                        updateState = updateState,
                        progressInfo = progressInfo,
                        statusText = statusText,
                        pendingUpdate = pendingUpdate,
                        pending = pending!!
                    )
                } else {
                    statusText.value = "Yarım kalan aktarım temizleniyor..."
                    deviceViewModel.recoverSelfUpdate { ok, _, recoverMessage ->
                        if (ok) {
                            rerunPrecheckAfterRecovery(
                                deviceViewModel = deviceViewModel,
                                statusText = statusText,
                                pendingUpdate = pendingUpdate,
                                updateState = updateState,
                                message = "Yarım kalan aktarım temizlendi. Cihaz kontrol ediliyor..."
                            )
                        } else {
                            statusText.value = humanUpdateError(recoverMessage ?: "Kurtarma başarısız oldu.")
                            updateState.value = UpdateState.Error
                        }
                    }
                }
            }
            "FAILED" -> {
                statusText.value = "Cihazda yarım kalmış bir güncelleme var. Kurtarma başlatılacak."
                deviceViewModel.recoverSelfUpdate { ok, _, recoverMessage ->
                    if (ok) {
                        rerunPrecheckAfterRecovery(
                            deviceViewModel = deviceViewModel,
                            statusText = statusText,
                            pendingUpdate = pendingUpdate,
                            updateState = updateState,
                            message = "Kurtarma tamamlandı. Cihaz kontrol ediliyor..."
                        )
                    } else {
                        statusText.value = humanUpdateError(
                            recoverMessage ?: infoMessage ?: "Kurtarma başarısız oldu."
                        )
                        updateState.value = UpdateState.Error
                    }
                }
            }
            // The device is already finishing the update on its own; wait for it.
            "APP0_COPYING",
            "APP0_REWRITTEN",
            "APP0_ERASING",
            "UPDATER_RUNNING",
            "BOOT_REQUESTED_UPDATER",
            "APP0_VERIFYING",
            "BOOT_REQUESTED_MAIN",
            "STAGED_READY" -> {
                statusText.value = "Cihaz güncellemeyi tamamlıyor. Lütfen bekleyin."
                pollExistingUpdateCompletion(
                    deviceViewModel = deviceViewModel,
                    updateState = updateState,
                    progressInfo = progressInfo,
                    statusText = statusText,
                    pendingUpdate = pendingUpdate
                )
            }
            else -> {
                // Any other state has nothing to resume, so the screen returns to its pre-update
                // state and clears the message.
                updateState.value = if (pendingUpdate.value != null) UpdateState.FileSelected else UpdateState.Idle
                statusText.value = null
            }
        }
    }
}
