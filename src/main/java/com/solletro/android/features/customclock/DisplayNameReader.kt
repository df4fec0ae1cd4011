package com.solletro.android.features.customclock

import android.content.Context
import android.net.Uri

/**
 * Resolves the picked file's display name via the content resolver.
 */
internal fun readDisplayName(context: Context, uri: Uri): String =
    queryDisplayName(context, uri)
