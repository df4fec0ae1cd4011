/*
 * Describes one emoji sticker by a single codepoint and derives both its remote PNG address and
 * its display character from it.
 */
package com.solletro.android.stickers

data class MarketSticker(
    val codepoint: Int,
    val name: String,
    val keywords: String,
    val category: String
) {
    /** Returns the download URL for this emoji codepoint from the given source. */
    fun url(source: StickerMarketSource): String {
        // Lowercase hex without padding, e.g. 0x1F600 gives "1f600".
        val hex = Integer.toHexString(codepoint)
        return when (source) {
            StickerMarketSource.NOTO -> {
                "https://raw.githubusercontent.com/googlefonts/noto-emoji/main/png/512/emoji_u$hex.png"
            }
            StickerMarketSource.OPENMOJI -> {
                // This source's filenames use uppercase hex, so 0x1F600 becomes "1F600".
                val code = hex.uppercase()
                "https://cdn.jsdelivr.net/gh/hfg-gmuend/openmoji@latest/color/618x618/$code.png"
            }
        }
    }

    /** Emoji display character */
    val emoji: String get() {
        // Codepoints above 0xFFFF yield a two-char surrogate pair; invalid ones throw
        // IllegalArgumentException.
        val chars = Character.toChars(codepoint)
        return String(chars)
    }
}
