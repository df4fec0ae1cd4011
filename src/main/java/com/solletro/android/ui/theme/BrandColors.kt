/*
 * Defines the light and dark palettes as PucksColors values, plus a composition local that yields
 * the light palette wherever no provider sets one.
 */
package com.solletro.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * In the light palette, accent and accentRed hold the same red.
 */
val lightPucksColors = PucksColors(
    background = Color(0xFFF7F7F8),
    surface = Color(0xFFFFFFFF),
    surfaceAlt = Color(0xFFF1F1F3),
    primaryText = Color(0xFF0B0B0D),
    secondaryText = Color(0xFF454549),
    mutedText = Color(0xFF8A8A90),
    divider = Color(0xFFECECEC),
    accent = Color(0xFFE8281E),
    accentPressed = Color(0xFFC01A12),
    onAccent = Color(0xFFFFFFFF),
    accentPurple = Color(0xFF5E5CE6),
    accentGreen = Color(0xFF1FA463),
    accentOrange = Color(0xFFE8841E),
    accentRed = Color(0xFFE8281E),
    isDark = false
)

/**
 * The dark background reuses the light palette's primaryText value, and its accents are brighter
 * tints.
 */
val DarkPucksColors = PucksColors(
    background = Color(0xFF0B0B0D),
    surface = Color(0xFF161619),
    surfaceAlt = Color(0xFF202024),
    primaryText = Color(0xFFF2F2F4),
    secondaryText = Color(0xFFB6B6BE),
    mutedText = Color(0xFF85858E),
    divider = Color(0xFF2A2A2E),
    accent = Color(0xFFFF3A30),
    accentPressed = Color(0xFFD92A22),
    onAccent = Color(0xFFFFFFFF),
    accentPurple = Color(0xFF8B89FF),
    accentGreen = Color(0xFF35D17E),
    accentOrange = Color(0xFFFF9E3D),
    accentRed = Color(0xFFFF453A),
    isDark = true
)

/**
 * Because this local is static, changing the provided palette recomposes the whole provided
 * subtree instead of tracking individual reads.
 */
val LocalPucksColors = staticCompositionLocalOf { lightPucksColors }
