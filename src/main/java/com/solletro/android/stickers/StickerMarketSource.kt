/*
 * Names two emoji image sources, each carrying a display label and license text.
 */
package com.solletro.android.stickers

enum class StickerMarketSource(val label: String, val license: String) {
    NOTO("Noto Emoji", "Apache 2.0 — Google"),
    OPENMOJI("OpenMoji", "CC BY-SA 4.0 — HfG Gmünd")
}
