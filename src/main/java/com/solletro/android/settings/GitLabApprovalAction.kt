/*
 * Runs when the user approves a pending firmware download despite the mobile-data warning. It
 * hides the warning and takes the manifest held in pendingGitLabManifest, clearing that state
 * before anything starts. It then passes the manifest, together with all the shared update state,
 * to startGitLabFirmwareDownloadAfterPermission.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import kotlinx.coroutines.CoroutineScope

internal class GitLabApprovalAction(
    private val showMobileDataWarning: MutableState<Boolean>,
    private val pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    private val scope: CoroutineScope,
    private val pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    private val pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    private val checkingGitLabUpdate: MutableState<Boolean>,
    private val updateState: MutableState<UpdateState>,
    private val statusText: MutableState<String?>,
    private val gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    private val pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    private val oldVersionText: MutableState<String>,
    private val newVersionText: MutableState<String>,
    private val progressInfo: MutableState<FirmwareUpdateProgress?>
) : () -> Unit {
    override fun invoke() {
        showMobileDataWarning.value = false
        val approvedManifest = pendingGitLabManifest.value
        // The manifest is cleared before the download starts, so a repeated call finds null and
        // starts nothing. One approval therefore starts at most one download.
        pendingGitLabManifest.value = null
        // With no pending manifest, only the warning is hidden. The precheck, the low-heap flag
        // and the checking flag are left as they are.
        if (approvedManifest != null) {
            startGitLabFirmwareDownloadAfterPermission(
                scope = scope,
                pendingGitLabPrecheck = pendingGitLabPrecheck,
                pendingGitLabHeapOnlyBlock = pendingGitLabHeapOnlyBlock,
                checkingGitLabUpdate = checkingGitLabUpdate,
                updateState = updateState,
                statusText = statusText,
                gitLabFirmwareRepository = gitLabFirmwareRepository,
                pendingUpdate = pendingUpdate,
                oldVersionText = oldVersionText,
                newVersionText = newVersionText,
                progressInfo = progressInfo,
                manifest = approvedManifest
            )
        }
    }
}
