/*
 * Pairs a Turkish display label with a Compose color and lists eight background choices for
 * stickers.
 */
package com.solletro.android.stickers

import androidx.compose.ui.graphics.Color

internal data class BgColorOption(val label: String, val color: Color)

/** Sticker arka plan rengi seçenekleri; ilki varsayılan. */
internal val bgColorOptions = listOf(
    BgColorOption("Siyah", Color.Black),
    BgColorOption("Beyaz", Color.White),
    BgColorOption("Gri", Color(0xFF3A3A3A)),
    BgColorOption("Kırmızı", Color(0xFFE8281E)),
    BgColorOption("Mavi", Color(0xFF1E6BE8)),
    BgColorOption("Yeşil", Color(0xFF22B25E)),
    BgColorOption("Sarı", Color(0xFFF5C518)),
    BgColorOption("Mor", Color(0xFF8E44EC)),
)
