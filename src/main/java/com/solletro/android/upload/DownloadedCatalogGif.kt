/*
 * Holds the cached GIF's file URI and the byte length read from that file.
 */
package com.solletro.android.upload

import android.net.Uri

data class DownloadedCatalogGif(
    val uri: Uri,
    val sizeBytes: Long,
)
