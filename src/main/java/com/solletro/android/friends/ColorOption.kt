package com.solletro.android.friends

import androidx.compose.ui.graphics.Color

/**
 * Pairs a label and hex text with a Compose color.
 */
internal data class ColorOption(
    val label: String,
    val hex: String,
    val compose: Color,
)
