package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Downloads the GitLab firmware image, checks it against the device staging area,
// and stores it as the pending update together with its metadata and SHA-256.
private fun startGitLabFirmwareDownloadAfterPermission(
    scope: CoroutineScope,
    pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    checkingGitLabUpdate: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
    statusText: MutableState<String?>,
    gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String?>,
    newVersionText: MutableState<String?>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    manifest: GitLabFirmwareManifest
) {
    val precheck = pendingGitLabPrecheck.value
    val heapOnlyBlock = pendingGitLabHeapOnlyBlock.value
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
                2031616L
            }

            if (manifest.firmware_size_bytes > 0L && manifest.firmware_size_bytes > stageLimit) {
                throw Exception("Firmware is larger than ESP32 staging area.")
            }

            val downloadedFirmwareBytes = withContext(Dispatchers.IO) {
                downloadFirmwareBytes(gitLabFirmwareRepository, manifest)
            }

            if (downloadedFirmwareBytes.size > stageLimit) {
                throw Exception("Firmware is larger than ESP32 staging area.")
            }

            val metadata = withContext(Dispatchers.Default) { parseFirmwareMetadata(downloadedFirmwareBytes) } ?: FirmwareMetadata(
                project = manifest.project,
                version = manifest.version,
                build = manifest.build
            )
            val hash = withContext(Dispatchers.Default) { calculateSha256(downloadedFirmwareBytes) }

            val warningLines = mutableListOf(
                "GitLab güncellemesi indirildi. Kurmak için Güncellemeyi Başlat butonuna basın."
            )
            if (heapOnlyBlock) {
                warningLines.add("Cihaz düşük bellek bildirdi; mevcut güvenli update akışı kullanılacak.")
            }
            val releaseNotes = manifest.release_notes
            if (releaseNotes.isNotBlank()) {
                warningLines.add(releaseNotes)
            }

            val fileNameForDownload = manifest.firmware_filename.ifBlank { "firmware.bin" }
            pendingUpdate.value = PendingFirmwareUpdate(
                fileName = fileNameForDownload,
                data = downloadedFirmwareBytes,
                sha256 = hash,
                maxAllowedSize = stageLimit,
                oldVersion = precheck.firmware_version,
                oldBuild = precheck.firmware_build,
                newMetadata = metadata,
                warnings = warningLines.joinToString("\n")
            )
            oldVersionText.value = formatFirmwareVersion(precheck.firmware_version, precheck.firmware_build)
            newVersionText.value = formatFirmwareVersion(manifest.version, manifest.build)
            progressInfo.value = null
            statusText.value = null
            updateState.value = UpdateState.FileSelected
        } catch (e: Exception) {
            statusText.value = humanUpdateError(e.message ?: "Güncelleme indirilemedi.")
            updateState.value = UpdateState.Error
        } finally {
            checkingGitLabUpdate.value = false
            pendingGitLabPrecheck.value = null
            pendingGitLabHeapOnlyBlock.value = false
        }
    }
}
