/*
 * Handles the device's answer to a firmware self-update precheck for a file already read into
 * memory. If the precheck is accepted, or is rejected only because free heap is low, the file size
 * is checked against the stage limit. A coroutine then hashes the bytes, stores a
 * PendingFirmwareUpdate with any warnings, and moves updateState to FileSelected. Any other
 * rejection sets an error status, shows a toast and moves updateState to Error.
 */
package com.solletro.android.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FirmwarePrecheckCallback(
    private val bytes: ByteArray,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusText: MutableState<String?>,
    private val updateState: MutableState<UpdateState>,
    private val selectedMetadata: FirmwareMetadata?,
    private val filename: String,
    private val pendingUpdate: MutableState<PendingFirmwareUpdate?>
) : (Boolean, SelfUpdatePrecheckResponse?, String?) -> Unit {
    override fun invoke(
        success: Boolean,
        precheck: SelfUpdatePrecheckResponse?,
        message: String?
    ) {
        // The device's reason is compared without regard to case. A null precheck gives false
        // here, because equals on a null receiver against a non-null string returns false.
        val heapOnlyBlock =
            precheck?.reason.equals("Free heap is too low", ignoreCase = true)
        if (success || precheck?.ok == true || heapOnlyBlock) {
            // Falls back to the 1984 KB staging limit when the device reports no positive stage size
            val checkedStageLimit = precheck?.stage_size?.takeIf { it > 0L } ?: 0x1F0000L
            // For example, with no stage size reported, a 2,100,000-byte file exceeds 2,031,616
            // bytes, so the status reports 1984 KB and the update stops here.
            if (bytes.size > checkedStageLimit) {
                statusText.value = "Bellenim ${checkedStageLimit / 1024} KB staging sınırını aşıyor."
                Toast.makeText(context, statusText.value.orEmpty(), Toast.LENGTH_LONG).show()
                updateState.value = UpdateState.Error
                return
            }
            scope.launch {
                // Hashing runs on the Default dispatcher, so large images are not hashed on the
                // dispatcher that launched the coroutine.
                val sha = withContext(Dispatchers.Default) { sha256Hex(bytes) }
                val warnings = mutableListOf<String>()
                if (heapOnlyBlock) {
                    warnings += "Cihaz düşük bellek bildirdi; 4 KB veri blokları ile yüklenecek."
                }
                val distinctWarning = sameFirmwareWarning(
                    precheck?.firmware_version,
                    precheck?.firmware_build ?: 0,
                    selectedMetadata
                )
                if (distinctWarning != null) {
                    warnings += distinctWarning
                }
                pendingUpdate.value = PendingFirmwareUpdate(
                    filename = filename,
                    bytes = bytes,
                    sha256 = sha,
                    stageSize = checkedStageLimit,
                    deviceVersion = precheck?.firmware_version.orEmpty(),
                    deviceBuild = precheck?.firmware_build ?: 0,
                    selectedMetadata = selectedMetadata,
                    warning = warnings.joinToString("\n").takeIf { it.isNotBlank() }
                )
                statusText.value = null
                updateState.value = UpdateState.FileSelected
            }
        } else {
            // The caller's message takes priority over the precheck reason. A fixed fallback is
            // used when both are null.
            statusText.value = humanUpdateError(message ?: precheck?.reason ?: "Cihaz güncelleme için uygun durumda değil.")
            updateState.value = UpdateState.Error
            Toast.makeText(context, statusText.value.orEmpty(), Toast.LENGTH_LONG).show()
        }
    }
}
