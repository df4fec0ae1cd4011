package com.solletro.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App brand red, independent of the current theme
val PucksRed = Color(0xFFE8281E)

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
 * Unlike PucksRed, this red follows the current theme.
 */
val AppAccentRed: Color @Composable get() = LocalPucksColors.current.accentRed
