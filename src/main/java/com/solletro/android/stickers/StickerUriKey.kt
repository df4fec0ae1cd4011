package com.solletro.android.stickers

// Identifies a grid cell by its sticker's URI.
private object StickerUriKey : (StickerItem) -> Any {
    /**
     * Uses the URI string, so stickers with equal URIs get equal, stable keys.
     */
    override fun invoke(item: StickerItem): Any = item.uri.toString()
}
