package com.solletro.android.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * One palette of the app's theme; lightPucksColors and DarkPucksColors fill it, and the App*
 * colour values read it through LocalPucksColors.
 */
@Immutable
data class PucksColors(
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val mutedText: Color,
    val divider: Color,
    val accent: Color,
    val accentPressed: Color,
    val onAccent: Color,
    val accentPurple: Color,
    val accentGreen: Color,
    val accentOrange: Color,
    val accentRed: Color,
    val isDark: Boolean
)
