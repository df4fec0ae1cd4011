/*
 * Serializes a sticker as one tab-separated line. URI-encoding the URI, name and thumbnail path
 * keeps tabs out of those fields, and a null thumbnail becomes an empty field.
 */
package com.solletro.android.stickers

internal object StickerIndexFormatter : (StickerItem) -> CharSequence {
    override fun invoke(sticker: StickerItem): CharSequence = listOf(
        android.net.Uri.encode(sticker.uri.toString()),
        android.net.Uri.encode(sticker.name),
        sticker.sizeBytes.toString(),
        sticker.lastModified.toString(),
        android.net.Uri.encode(sticker.thumbnailPath ?: "")
    ).joinToString("\t")
}
