/*
 * Resolves the picked document's display name by delegating to getFirmwareFileName with the same
 * context and URI.
 */
package com.solletro.android.settings

import android.content.Context
import android.net.Uri

internal fun firmwarePickerFilename(context: Context, uri: Uri): String =
    getFirmwareFileName(context, uri)
