/*
 * Passes the stored sticker to the thumbnail-request callback each time it is invoked and does
 * nothing else.
 */
package com.solletro.android.stickers

internal class StickerRequestThumbnailAction(
    private val onRequestThumbnail: (StickerItem) -> Unit,
    private val sticker: StickerItem
) : () -> Unit {
    override fun invoke() = onRequestThumbnail(sticker)
}
