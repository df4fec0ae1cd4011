package com.solletro.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App brand red, independent of the current theme
val AppRed = Color(0xFFE8281E)

// All of these colors resolve against the current theme's PucksColors.
val AppBackground: Color @Composable get() = LocalPucksColors.current.background
val AppSurface: Color @Composable get() = LocalPucksColors.current.surface
val AppSurfaceAlt: Color @Composable get() = LocalPucksColors.current.surfaceAlt
val AppPrimaryText: Color @Composable get() = LocalPucksColors.current.primaryText
val AppSecondaryText: Color @Composable get() = LocalPucksColors.current.secondaryText
val AppMutedText: Color @Composable get() = LocalPucksColors.current.mutedText
val AppDivider: Color @Composable get() = LocalPucksColors.current.divider

val AppAccent: Color @Composable get() = LocalPucksColors.current.accent
val AppAccentPressed: Color @Composable get() = LocalPucksColors.current.accentPressed
val AppOnAccent: Color @Composable get() = LocalPucksColors.current.onAccent

val AppAccentPurple: Color @Composable get() = LocalPucksColors.current.accentPurple
val AppAccentGreen: Color @Composable get() = LocalPucksColors.current.accentGreen
val AppAccentOrange: Color @Composable get() = LocalPucksColors.current.accentOrange
/**
 * Unlike AppRed, this red follows the current theme.
 */
val AppAccentRed: Color @Composable get() = LocalPucksColors.current.accentRed

// Background of text inputs and image placeholders.
val AppInput: Color @Composable get() = LocalPucksColors.current.surfaceAlt

/**
 * Named colours of the settings cards, from the current theme; InfoBlue alone is fixed.
 */
object AppColors {
    val TextPrimary: Color @Composable get() = LocalPucksColors.current.primaryText
    val TextSecondary: Color @Composable get() = LocalPucksColors.current.secondaryText
    val TextMuted: Color @Composable get() = LocalPucksColors.current.mutedText
    val DividerColor: Color @Composable get() = LocalPucksColors.current.divider
    val BackgroundLight: Color @Composable get() = LocalPucksColors.current.surfaceAlt
    val AccentOrange: Color @Composable get() = LocalPucksColors.current.accentOrange
    val ErrorRed: Color @Composable get() = LocalPucksColors.current.accentRed
    val InfoBlue = Color(0xFF3B82F6)
}

/**
 * Text colours of the form screens, from the current theme.
 */
object AppTokens {
    val TextPrimary: Color @Composable get() = LocalPucksColors.current.primaryText
    val TextSecondary: Color @Composable get() = LocalPucksColors.current.secondaryText
    val TextHint: Color @Composable get() = LocalPucksColors.current.mutedText
}
