/*
 * Sort choices for the sticker list, each with its display label.
 */
package com.solletro.android.stickers

enum class StickerSortMode(val label: String) {
    DATE("Tarih"),
    NAME("Ad"),
    SIZE("Boyut"),
    FAVORITES("★ Favori")
}
