/*
 * Loads a picked file into the form state: it reads the text on the IO dispatcher, stores it, and
 * reports the outcome through the shared error flag and status message. If no face id is set yet,
 * one is derived from the file's display name.
 */
package com.solletro.android.features.customclock

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPickedCode(
    context: Context,
    uri: Uri,
    isError: MutableState<Boolean>,
    status: MutableState<String>,
    jsonText: MutableState<String>,
    faceId: MutableState<String>,
) {
    try {
        val text = withContext(Dispatchers.IO) { readJsonText(context, uri) }
        when {
            text.isNullOrBlank() -> {
                isError.value = true
                status.value = "Dosya boş ya da okunamadı."
            }
            else -> {
                jsonText.value = text
                // An id the user has already entered is never overwritten.
                if (faceId.value.isBlank()) {
                    val fname = withContext(Dispatchers.IO) { readDisplayName(context, uri) }
                    // E.g. "My Face (v2).json" becomes "my_face__v2", capped at 32 characters.
                    val derived = fname.substringBeforeLast('.')
                        .lowercase()
                        .replace(Regex("[^a-z0-9_-]"), "_")
                        .trim('_', '-')
                        .take(32)
                    // A name made only of symbols trims to empty and leaves the id blank.
                    if (derived.isNotBlank()) faceId.value = derived
                }
                isError.value = false
                status.value = "Dosya alındı — kimliği ve JSON'u kontrol edip yükle."
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so it stops the coroutine rather than showing up as a read
        // error.
        if (e is CancellationException) throw e
        isError.value = true
        status.value = "Dosya okunamadı: ${e.message}"
    }
}
