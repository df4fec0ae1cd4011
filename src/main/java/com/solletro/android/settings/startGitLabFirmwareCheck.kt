/*
 * Runs one firmware update check against the latest manifest from the repository, fetched on the
 * IO dispatcher. The manifest must name the expected project, accept this app's version code, be
 * newer than the device's version and build, and fit the staging size; any failure throws into a
 * single catch that sets Error. When all checks pass, the precheck and heap flag are parked in
 * pending state for the download step. The network cost then decides between starting the download
 * now and showing the mobile-data warning with the manifest held for later.
 */
package com.solletro.android.settings

import com.solletro.android.BuildConfig
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runGitLabFirmwareCheck(
    precheck: SelfUpdatePrecheckResponse,
    context: Context,
    heapOnlyBlock: Boolean,
    repository: GitLabFirmwareUpdateRepository,
    statusText: MutableState<String?>,
    checkingGitLabUpdate: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
    pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    scope: CoroutineScope,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    showMobileDataWarning: MutableState<Boolean>,
) {
    try {
        val manifest = withContext(Dispatchers.IO) { repository.fetchLatestManifest() }
        if (manifest.project != "ESP32_SmartDisplay") {
            throw Exception("Wrong firmware project: ${manifest.project}")
        }
        if (manifest.min_android_version_code > BuildConfig.VERSION_CODE) {
            throw Exception("Android app is too old for this firmware update. Please update the Android app first.")
        }
        val isNewerTriplet = isGitLabFirmwareNewer(
            deviceVersion = precheck.firmware_version,
            deviceBuild = precheck.firmware_build,
            manifestVersion = manifest.version,
            manifestBuild = manifest.build,
        )
        // Up to date: clear the checking flag and go back to Idle here, since neither the download
        // path nor the warning path runs.
        if (!isNewerTriplet) {
            statusText.value = "Sürümünüz güncel. Cihaz zaten ${precheck.firmware_version} build ${precheck.firmware_build} kullanıyor."
            Toast.makeText(context, statusText.value ?: "Sürümünüz güncel.", Toast.LENGTH_LONG).show()
            checkingGitLabUpdate.value = false
            updateState.value = UpdateState.Idle
            return
        }
        // A stage_size of zero or less falls back to 2031616; with that fallback, a
        // firmware_size_bytes of 2100000 throws, while a size of 0 skips the check.
        val stageSize = if (precheck.stage_size > 0) precheck.stage_size else 2031616L
        if (manifest.firmware_size_bytes > 0 && manifest.firmware_size_bytes > stageSize) {
            throw Exception("Firmware is larger than ESP32 staging area.")
        }
        statusText.value = "Yeni güncelleme bulundu: ${manifest.version} build ${manifest.build}."
        pendingGitLabPrecheck.value = precheck
        pendingGitLabHeapOnlyBlock.value = heapOnlyBlock
        val networkInfo = getUpdateNetworkCostInfo(context)
        // Download at once only when connected and on Wi-Fi or an unmetered link; a metered mobile
        // link, or no connection at all, parks the manifest and raises the warning.
        if (networkInfo.isConnected && (networkInfo.isWifi || !networkInfo.isMetered)) {
            startGitLabFirmwareDownloadAfterPermission(
                scope = scope,
                pendingGitLabPrecheck = pendingGitLabPrecheck,
                pendingGitLabHeapOnlyBlock = pendingGitLabHeapOnlyBlock,
                checkingGitLabUpdate = checkingGitLabUpdate,
                updateState = updateState,
                statusText = statusText,
                gitLabFirmwareRepository = repository,
                pendingUpdate = pendingUpdate,
                oldVersionText = oldVersionText,
                newVersionText = newVersionText,
                progressInfo = progressInfo,
                manifest = manifest,
            )
        } else {
            pendingGitLabManifest.value = manifest
            showMobileDataWarning.value = true
        }
    } catch (e: Exception) {
        // A null exception message falls back to a generic check-failed text before
        // humanUpdateError formats it.
        statusText.value = humanUpdateError(e.message ?: "GitLab güncelleme kontrolü başarısız oldu.")
        updateState.value = UpdateState.Error
        checkingGitLabUpdate.value = false
    }
}
