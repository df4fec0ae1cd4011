/*
 * Validates a user-picked firmware file and hands it to the device precheck. The pick moves
 * through these gates in order: a .bin name, a readable file, a non-empty byte array and a 0xE9
 * first byte. Any failure shows a long toast and returns without touching the shared state.
 */
package com.solletro.android.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleFirmwarePick(
    context: Context,
    deviceViewModel: DeviceViewModel,
    uri: Uri,
    statusText: MutableState<String?>,
    scope: CoroutineScope,
    updateState: MutableState<UpdateState>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>
) {
    // Name lookup can block on the content resolver, so it runs on the IO dispatcher. The .bin
    // check ignores case, so "FW.BIN" passes.
    val filename = withContext(Dispatchers.IO) { firmwarePickerFilename(context, uri) }
    if (!filename.endsWith(".bin", ignoreCase = true)) {
        Toast.makeText(
            context,
            "Lütfen .bin uzantılı bellenim dosyası seçin.",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // Any exception from reading aborts the pick, and its message is shown when it has one.
    val bytes = try {
        withContext(Dispatchers.IO, FirmwareBytesReader(context, uri))
    } catch (exception: Exception) {
        Toast.makeText(
            context,
            exception.message ?: "Dosya okunamadı.",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // This must come before the magic-byte check, because first() throws on an empty array.
    if (bytes.isEmpty()) {
        Toast.makeText(context, "Bellenim dosyası boş.", Toast.LENGTH_LONG).show()
        return
    }

    // ESP32 application images start with the magic byte 0xE9
    if ((bytes.first().toInt() and 0xFF) != 0xE9) {
        Toast.makeText(context, "Geçersiz ESP32 bellenim dosyası.", Toast.LENGTH_LONG).show()
        return
    }

    // The metadata may be null, and it is passed on as is.
    val selectedMetadata = withContext(Dispatchers.Default) {
        firmwarePickerMetadata(bytes)
    }

    // The status text is set before the precheck starts, so the user sees progress while the
    // device is queried.
    statusText.value = "Cihaz durumu kontrol ediliyor..."
    // The callback carries the bytes, filename, metadata and all shared state, so the update can
    // continue once the precheck replies.
    deviceViewModel.getSelfUpdatePrecheck(
        FirmwarePrecheckCallback(
            bytes = bytes,
            context = context,
            scope = scope,
            statusText = statusText,
            updateState = updateState,
            selectedMetadata = selectedMetadata,
            filename = filename,
            pendingUpdate = pendingUpdate
        )
    )
}
