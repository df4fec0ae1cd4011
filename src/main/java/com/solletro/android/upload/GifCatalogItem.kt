/*
 * Describes one GIF as parsed from a provider's JSON; the nullable fields stay null when the
 * provider leaves them out or they don't parse.
 */
package com.solletro.android.upload

data class GifCatalogItem(
    val id: String,
    val title: String,
    val gifUrl: String,
    val previewUrl: String,
    val pageUrl: String,
    val provider: String,
    val license: String,
    val author: String?,
    val width: Int?,
    val height: Int?,
    val sizeBytes: Long?,
)
