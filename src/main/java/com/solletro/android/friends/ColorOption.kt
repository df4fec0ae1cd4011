package com.solletro.android.friends

import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; pairs a label and hex text with a Compose color.
 */
private data class ColorOption(
    val label: String,
    val hex: String,
    val compose: Color,
)
