/*
 * Describes one saved sticker: a non-null Uri, an optional File, and size, date and favorite
 * metadata.
 */
package com.solletro.android.stickers

import android.net.Uri
import java.io.File

data class StickerItem(
    val file: File?,
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val thumbnailPath: String? = null,
    val isFavorite: Boolean = false,
)
