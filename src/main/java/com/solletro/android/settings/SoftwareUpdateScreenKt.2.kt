package com.solletro.android.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the GitLab firmware check: it guards against a repeated run, sets the
// status text, asks the device for its self-update precheck, and then either
// reports an error or launches the update work on the given scope.
internal fun startGitLabFirmwareCheck(
    deviceViewModel: DeviceViewModel,
    checkingGitLabUpdate: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
    statusText: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse>,
    pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    pendingUpdate: MutableState<PendingFirmwareUpdate>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    progressInfo: MutableState<FirmwareUpdateProgress>,
    pendingGitLabManifest: MutableState<GitLabFirmwareManifest>,
    showMobileDataWarning: MutableState<Boolean>
) {
    // Re-entry guard: a second tap while a check or an update is already running does nothing.
    if (checkingGitLabUpdate.value || updateState.value == UpdateState.Updating) return
    // Set before the asynchronous precheck so that repeated calls return at the guard until this
    // check ends.
    checkingGitLabUpdate.value = true
    statusText.value = "GitLab güncellemesi kontrol ediliyor..."
    deviceViewModel.getSelfUpdatePrecheck { ok, precheck, message ->
        val heapOnlyBlock = precheck?.reason.equals("Free heap is too low", ignoreCase = true)
        // A precheck refused only because its reason is "Free heap is too low" (any case) still
        // proceeds, with that flag passed on. A null precheck always fails, even when ok is true.
        if ((ok || precheck?.ok == true || heapOnlyBlock) && precheck != null) {
            scope.launch {
                runGitLabFirmwareCheck(
                    context = context,
                    precheck = precheck,
                    checkOnlyHeapBlock = heapOnlyBlock,
                    gitLabFirmwareRepository = gitLabFirmwareRepository,
                    statusText = statusText,
                    checkingGitLabUpdate = checkingGitLabUpdate,
                    updateState = updateState,
                    pendingGitLabPrecheck = pendingGitLabPrecheck,
                    pendingGitLabHeapOnlyBlock = pendingGitLabHeapOnlyBlock,
                    scope = scope,
                    pendingUpdate = pendingUpdate,
                    oldVersionText = oldVersionText,
                    newVersionText = newVersionText,
                    progressInfo = progressInfo,
                    pendingGitLabManifest = pendingGitLabManifest,
                    showMobileDataWarning = showMobileDataWarning
                )
            }
        } else {
            // Cleared here so the user can start the check again.
            checkingGitLabUpdate.value = false
            // The callback message takes priority over the precheck reason, then the generic text.
            statusText.value = humanUpdateError(message ?: precheck?.reason ?: "Device is not ready for update check.")
            updateState.value = UpdateState.Error
        }
    }
}
