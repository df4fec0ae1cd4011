package com.solletro.android.stickers

import androidx.compose.ui.graphics.Color

/**
 * Data-class equality compares both fields, so the same color under two labels counts as two
 * options.
 */
internal data class BgColorOption(val label: String, val color: Color)
