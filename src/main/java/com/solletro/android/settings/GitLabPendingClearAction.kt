/*
 * Cancels a pending GitLab firmware download. It hides the mobile-data warning and resets the
 * manifest, precheck, low-heap flag, checking flag and status text. It leaves updateState,
 * pendingUpdate and progress untouched.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse

internal class GitLabPendingClearAction(
    private val showMobileDataWarning: MutableState<Boolean>,
    private val pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    private val pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    private val pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    private val checkingGitLabUpdate: MutableState<Boolean>,
    private val statusText: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showMobileDataWarning.value = false
        pendingGitLabManifest.value = null
        pendingGitLabPrecheck.value = null
        pendingGitLabHeapOnlyBlock.value = false
        // The approval path hands the checking flag on to the download, but this path resets the
        // flag directly.
        checkingGitLabUpdate.value = false
        statusText.value = null
    }
}
