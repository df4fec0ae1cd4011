package com.solletro.android.features.customclock

import android.content.Context
import android.net.Uri

/**
 * Reads the picked file's text as UTF-8 via the content resolver, or
 * returns null if no stream could be opened. I/O failures propagate to
 * the caller ([loadPickedCode]), which runs this on `Dispatchers.IO`.
 */
internal fun readJsonText(context: Context, uri: Uri): String? =
    context.contentResolver.openInputStream(uri)?.use { stream ->
        stream.bufferedReader(Charsets.UTF_8).readText()
    }
