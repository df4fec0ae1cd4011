package com.solletro.android.features

import androidx.compose.ui.graphics.Color

// Hourglass theme colors
data class HourglassThemePalette(
    val id: Int,
    val name: String,
    val frame: Color,
    val accent: Color,
    val number: Color
)
