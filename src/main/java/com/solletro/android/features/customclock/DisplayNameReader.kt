package com.solletro.android.features.customclock

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Resolves the picked file's display name via the content resolver.
 */
internal fun readDisplayName(context: Context, uri: Uri): String =
    queryDisplayName(context, uri)

// Falls back to the URI's last path segment, then to "", when the provider reports no name.
private fun queryDisplayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment?.substringAfterLast('/') ?: ""
