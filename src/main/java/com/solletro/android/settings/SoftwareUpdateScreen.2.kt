package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solletro.android.update.AndroidAppUpdateUiState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

fun readUiState(uiState: State<DeviceScreenState>): DeviceScreenState = uiState.value

private fun readAndroidUpdateState(androidUpdateState: State<AndroidAppUpdateUiState>): AndroidAppUpdateUiState = androidUpdateState.value

fun readUpdateState(updateState: MutableState<UpdateState>): UpdateState = updateState.value

fun writeUpdateState(updateState: MutableState<UpdateState>, value: UpdateState) {
    updateState.value = value
}

private fun readPendingUpdate(pendingUpdate: MutableState<PendingFirmwareUpdate?>): PendingFirmwareUpdate? = pendingUpdate.value

fun writePendingUpdate(pendingUpdate: MutableState<PendingFirmwareUpdate?>, value: PendingFirmwareUpdate?) {
    pendingUpdate.value = value
}

fun writeProgressInfo(progressInfo: MutableState<FirmwareUpdateProgress?>, value: FirmwareUpdateProgress?) {
    progressInfo.value = value
}

fun readProgressInfo(progressInfo: MutableState<FirmwareUpdateProgress?>): FirmwareUpdateProgress? = progressInfo.value

fun readStatusText(statusText: MutableState<String?>): String? = statusText.value

fun writeStatusText(statusText: MutableState<String?>, value: String?) {
    statusText.value = value
}

fun readOldVersionText(oldVersionText: MutableState<String>): String = oldVersionText.value

private fun writeOldVersionText(oldVersionText: MutableState<String>, value: String) {
    oldVersionText.value = value
}

fun readNewVersionText(newVersionText: MutableState<String?>): String? = newVersionText.value

private fun writeNewVersionText(newVersionText: MutableState<String?>, value: String?) {
    newVersionText.value = value
}

fun readCheckingGitLabUpdate(checkingGitLabUpdate: MutableState<Boolean>): Boolean = checkingGitLabUpdate.value

fun writeCheckingGitLabUpdate(checkingGitLabUpdate: MutableState<Boolean>, value: Boolean) {
    checkingGitLabUpdate.value = value
}

fun readPendingGitLabManifest(pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>): GitLabFirmwareManifest? = pendingGitLabManifest.value

fun writePendingGitLabManifest(pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>, value: GitLabFirmwareManifest?) {
    pendingGitLabManifest.value = value
}

private fun readPendingGitLabPrecheck(pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>): SelfUpdatePrecheckResponse? = pendingGitLabPrecheck.value

fun writePendingGitLabPrecheck(pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>, value: SelfUpdatePrecheckResponse?) {
    pendingGitLabPrecheck.value = value
}

private fun readPendingGitLabHeapOnlyBlock(pendingGitLabHeapOnlyBlock: MutableState<Boolean>): Boolean = pendingGitLabHeapOnlyBlock.value

fun writePendingGitLabHeapOnlyBlock(pendingGitLabHeapOnlyBlock: MutableState<Boolean>, value: Boolean) {
    pendingGitLabHeapOnlyBlock.value = value
}

private fun readShowMobileDataWarning(showMobileDataWarning: MutableState<Boolean>): Boolean = showMobileDataWarning.value

fun writeShowMobileDataWarning(showMobileDataWarning: MutableState<Boolean>, value: Boolean) {
    showMobileDataWarning.value = value
}

private fun readShowAndroidMobileDataWarning(showAndroidMobileDataWarning: MutableState<Boolean>): Boolean = showAndroidMobileDataWarning.value

fun writeShowAndroidMobileDataWarning(showAndroidMobileDataWarning: MutableState<Boolean>, value: Boolean) {
    showAndroidMobileDataWarning.value = value
}

/**
 * Drives one firmware upload end to end: the upload runs first, then completion polling starts
 * only if the upload is acknowledged as successful. Every outcome ends in Idle or Error.
 */
fun startPendingFirmwareUpdate(
            deviceViewModel: DeviceViewModel,
            oldVersionText: MutableState<String>,
            newVersionText: MutableState<String?>,
            updateState: MutableState<UpdateState>,
            progressInfo: MutableState<FirmwareUpdateProgress?>,
            statusText: MutableState<String?>,
            pendingUpdate: MutableState<PendingFirmwareUpdate?>,
            pending: PendingFirmwareUpdate,
        ) {
            // The old version comes from the pending snapshot, not the live device state, so it
            // still shows the pre-update version after the device reports the new one.
            writeOldVersionText(oldVersionText, formatFirmwareVersion(pending.deviceVersion, pending.deviceBuild))
            writeNewVersionText(newVersionText, formatSelectedFirmware(pending.selectedMetadata))
            writeUpdateState(updateState, UpdateState.Updating)
            writeProgressInfo(progressInfo, FirmwareUpdateProgress(stage = 1, percent = 0, message = "Dosya cihaza aktarılıyor"))
            // The non-null assertion cannot fail here because progressInfo was set to a non-null
            // value on the line above. The progress callbacks rely on the same write-then-read
            // order.
            writeStatusText(statusText, formatFirmwareProgress(readProgressInfo(progressInfo)!!))
            deviceViewModel.uploadSelfMigrationFirmware(
                binBytes = pending.bytes,
                filename = pending.filename,
                sha256Hex = pending.sha256,
                onProgress = { stage: Int, percent: Int?, msg: String ->
                    writeProgressInfo(progressInfo, FirmwareUpdateProgress(stage = stage, percent = percent, message = msg))
                    writeStatusText(statusText, formatFirmwareProgress(readProgressInfo(progressInfo)!!))
                },
                onAck = { success: Boolean, message: String? ->
                    if (success) {
                        // A blank expected version is passed as null rather than as an empty
                        // string. The build is passed through unchanged and may also be null.
                        val expectedMetadata = pending.selectedMetadata
                        // Wait for the device to report the expected version after the upload
                        deviceViewModel.pollSelfMigrationCompletion(
                            expectedMetadata?.version?.takeIf { it.isNotBlank() },
                            expectedMetadata?.build,
                            { stage: Int, percent: Int?, msg: String ->
                                writeProgressInfo(progressInfo, FirmwareUpdateProgress(stage = stage, percent = percent, message = msg))
                                writeStatusText(statusText, formatFirmwareProgress(readProgressInfo(progressInfo)!!))
                            },
                            { progress -> writeProgressInfo(progressInfo, progress); writeStatusText(statusText, formatFirmwareProgress(progress)) },
                            { finished: Boolean, finalMessage: String? ->
                                if (finished) {
                                    // On success, the pending update and progress are cleared
                                    // together with the Idle state, so the screen drops the update
                                    // from view.
                                    writeUpdateState(updateState, UpdateState.Idle)
                                    writePendingUpdate(pendingUpdate, null)
                                    writeProgressInfo(progressInfo, null)
                                    writeStatusText(statusText, finalMessage)
                                    // The device is refreshed only after a confirmed finish, so
                                    // its reported version is reread after the update.
                                    deviceViewModel.refresh()
                                } else {
                                    // On failure, pendingUpdate and progressInfo are left set,
                                    // unlike the success path. The final message is shown as-is,
                                    // without humanUpdateError.
                                    writeUpdateState(updateState, UpdateState.Error)
                                    writeStatusText(statusText, finalMessage)
                                }
                            },
                        )
                    } else {
                        writeUpdateState(updateState, UpdateState.Error)
                        // When the acknowledgement carries no message, a fixed fallback is used,
                        // and it still passes through humanUpdateError.
                        writeStatusText(statusText, humanUpdateError(message ?: "Bellenim yüklenirken hata oluştu."))
                    }
                },
            )
        }
