package com.solletro.android.features

/** A clock definition with its color settings and palettes. */
data class ClockConfig(
    val id: Int,
    val name: String,
    val colorSettings: List<ColorDefinition>,
    val palettes: List<ClockPalette> = emptyList()
)
