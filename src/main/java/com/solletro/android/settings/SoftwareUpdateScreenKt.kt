/*
 * Fetches a firmware image from GitLab and stages it as the pending device update, in two steps
 * that share Compose MutableState holders. startGitLabFirmwareCheck asks the device view model for
 * a self-update precheck and passes the result to runGitLabFirmwareCheck on the given scope.
 * startGitLabFirmwareDownloadAfterPermission reads the precheck and the low-heap flag from
 * pendingGitLabPrecheck and pendingGitLabHeapOnlyBlock, so these must be filled before it runs. It
 * clears both, and resets checkingGitLabUpdate, when its work ends.
 */
package com.solletro.android.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Downloads the GitLab firmware image, checks it against the device staging area,
// and stores it as the pending update together with its metadata and SHA-256.
internal fun startGitLabFirmwareDownloadAfterPermission(
    scope: CoroutineScope,
    pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    checkingGitLabUpdate: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
    statusText: MutableState<String?>,
    gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    manifest: GitLabFirmwareManifest
) {
    // The values are read before the launch because the finally block below resets both states, so
    // the coroutine works from these local copies.
    val precheck = pendingGitLabPrecheck.value
    val heapOnlyBlock = pendingGitLabHeapOnlyBlock.value
    // With no precheck there is no device version or stage size to work with, so the flow stops at
    // Error without launching and clears the checking flag so a new check can start.
    if (precheck == null) {
        checkingGitLabUpdate.value = false
        updateState.value = UpdateState.Error
        statusText.value = "Cihaz ön kontrol bilgisi kayboldu. Lütfen tekrar deneyin."
        return
    }

    scope.launch {
        try {
            statusText.value = "Güncelleme indiriliyor..."

            // Falls back to the default staging area size when the device reports none.
            val stageLimit = if (precheck.stage_size > 0L) {
                precheck.stage_size.toLong()
            } else {
                // Used whenever the device reports zero or a negative stage size.
                2031616L
            }

            // A manifest size of zero counts as unknown and skips this early test. A known size
            // above the limit aborts before any download, and the catch block turns that into the
            // Error state.
            if (manifest.firmware_size_bytes > 0L && manifest.firmware_size_bytes > stageLimit) {
                throw Exception("Firmware is larger than ESP32 staging area.")
            }

            val downloadedFirmwareBytes = withContext(Dispatchers.IO) {
                downloadFirmwareBytes(gitLabFirmwareRepository, manifest)
            }

            // The downloaded byte count is checked again because the manifest size may have been
            // zero or may not match the real file.
            if (downloadedFirmwareBytes.size > stageLimit) {
                throw Exception("Firmware is larger than ESP32 staging area.")
            }

            // When readBinMetadata returns null, the project, version and build come from the
            // manifest instead.
            val metadata = withContext(Dispatchers.Default) { readBinMetadata(downloadedFirmwareBytes) } ?: FirmwareMetadata(
                project = manifest.project,
                version = manifest.version,
                build = manifest.build
            )
            val hash = withContext(Dispatchers.Default) { sha256Of(downloadedFirmwareBytes) }

            val warningLines = mutableListOf(
                "GitLab güncellemesi indirildi. Kurmak için Güncellemeyi Başlat butonuna basın."
            )
            // All lines are joined with newlines into the single warning text, so the low-heap
            // note and the release notes appear under the fixed first line.
            if (heapOnlyBlock) {
                warningLines.add("Cihaz düşük bellek bildirdi; mevcut güvenli update akışı kullanılacak.")
            }
            val releaseNotes = manifest.release_notes
            if (releaseNotes.isNotBlank()) {
                warningLines.add(releaseNotes)
            }

            // A blank filename in the manifest becomes "firmware.bin".
            val fileNameForDownload = manifest.firmware_filename.ifBlank { "firmware.bin" }
            pendingUpdate.value = PendingFirmwareUpdate(
                filename = fileNameForDownload,
                bytes = downloadedFirmwareBytes,
                sha256 = hash,
                stageSize = stageLimit,
                deviceVersion = precheck.firmware_version,
                deviceBuild = precheck.firmware_build,
                selectedMetadata = metadata,
                warning = warningLines.joinToString("\n")
            )
            oldVersionText.value = formatFirmwareVersion(precheck.firmware_version, precheck.firmware_build)
            newVersionText.value = formatFirmwareVersion(manifest.version, manifest.build)
            // Progress and status are cleared before the state becomes FileSelected, so the
            // selected-file view starts without values from an earlier run.
            progressInfo.value = null
            statusText.value = null
            updateState.value = UpdateState.FileSelected
        } catch (e: Exception) {
            // A null exception message falls back to a fixed text before humanUpdateError formats
            // it.
            statusText.value = humanUpdateError(e.message ?: "Güncelleme indirilemedi.")
            updateState.value = UpdateState.Error
        } finally {
            // This runs on success, on failure and on cancellation, so a later download cannot
            // reuse a stale precheck or heap flag.
            checkingGitLabUpdate.value = false
            pendingGitLabPrecheck.value = null
            pendingGitLabHeapOnlyBlock.value = false
        }
    }
}

// Starts the GitLab firmware check: it guards against a repeated run, sets the
// status text, asks the device for its self-update precheck, and then either
// reports an error or launches the update work on the given scope.
internal fun startGitLabFirmwareCheck(
    deviceViewModel: DeviceViewModel,
    checkingGitLabUpdate: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
    statusText: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    showMobileDataWarning: MutableState<Boolean>
) {
    // A second call while a check runs or an update is installing returns without doing anything.
    if (checkingGitLabUpdate.value || updateState.value == UpdateState.Updating) return
    checkingGitLabUpdate.value = true
    statusText.value = "GitLab güncellemesi kontrol ediliyor..."
    deviceViewModel.getSelfUpdatePrecheck { ok, precheck, message ->
        val heapOnlyBlock = precheck?.reason.equals("Free heap is too low", ignoreCase = true)
        // Any one of the three signals is enough, but a precheck object is always required. For
        // example, ok = false with reason "free heap is too low" still goes ahead, with
        // heapOnlyBlock true.
        if ((ok || precheck?.ok == true || heapOnlyBlock) && precheck != null) {
            // checkingGitLabUpdate is not reset on this path and stays true when the launch
            // starts.
            scope.launch {
                runGitLabFirmwareCheck(
                    context = context,
                    precheck = precheck,
                    heapOnlyBlock = heapOnlyBlock,
                    repository = gitLabFirmwareRepository,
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
            // The error text uses the callback message first, then the precheck reason, then a
            // fixed fallback.
            checkingGitLabUpdate.value = false
            statusText.value = humanUpdateError(message ?: precheck?.reason ?: "Device is not ready for update check.")
            updateState.value = UpdateState.Error
        }
    }
}
