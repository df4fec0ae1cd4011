/*
 * Writes the spec text as plugin_spec.md into the public Downloads folder and sets the caller's
 * downloaded flag once the write path completes without throwing.
 */
package com.solletro.android.features.screenmarket

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore

import androidx.compose.runtime.MutableState

import java.io.File

internal class SaveSpecAction(
    private val context: Context, private val specText: String,
    private val downloaded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Any exception, such as a refused storage write, is swallowed, so downloaded keeps its
        // previous value.
        try {
            // From API 29 (Q) the file is created through MediaStore; older versions write the
            // file directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, "plugin_spec.md")
                    put(MediaStore.Downloads.MIME_TYPE, "text/markdown")
                }
                // If the resolver returns no row, the method exits without setting downloaded.
                val uri = context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv
                ) ?: return
                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(specText.toByteArray(Charsets.UTF_8))
                }
                downloaded.value = true
            } else {
                @Suppress("DEPRECATION")
                val file = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "plugin_spec.md"
                )
                // Kotlin's writeText encodes as UTF-8 by default, matching the MediaStore branch.
                file.writeText(specText)
                downloaded.value = true
            }
        } catch (_: Exception) {
        }
    }
}
