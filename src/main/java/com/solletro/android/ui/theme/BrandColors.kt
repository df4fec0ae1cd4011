package com.solletro.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Both palettes set the same fields; isDark is the only flag telling them apart.
 */
val LightPucksColors = PucksColors(
    brand = Color(0xFFF7F7F8),
    onBrand = Color(0xFFFFFFFF),
    brandSoft = Color(0xFFF1F1F3),
    success = Color(0xFF0B0B0D),
    successSoft = Color(0xFF454549),
    warning = Color(0xFF8A8A90),
    warningSoft = Color(0xFFECECEC),
    danger = Color(0xFFE8281E),
    dangerSoft = Color(0xFFC01A12),
    textFocus = Color(0xFFFFFFFF),
    textStrong = Color(0xFF5E5CE6),
    textSoft = Color(0xFF1FA463),
    backgroundBase = Color(0xFFE8841E),
    backgroundSoft = Color(0xFFE8281E),
    isDark = false
)

val DarkPucksColors = PucksColors(
    brand = Color(0xFF0B0B0D),
    onBrand = Color(0xFF161619),
    brandSoft = Color(0xFF202024),
    success = Color(0xFFF2F2F4),
    successSoft = Color(0xFFB6B6BE),
    warning = Color(0xFF85858E),
    warningSoft = Color(0xFF2A2A2E),
    danger = Color(0xFFFF3A30),
    dangerSoft = Color(0xFFD92A22),
    textFocus = Color(0xFFFFFFFF),
    textStrong = Color(0xFF8B89FF),
    textSoft = Color(0xFF35D17E),
    backgroundBase = Color(0xFFFF9E3D),
    backgroundSoft = Color(0xFFFF453A),
    isDark = true
)

/**
 * A static local, so providing a different palette recomposes the whole subtree beneath it.
 * Without a provider it falls back to the light palette.
 */
val LocalPucksColors = staticCompositionLocalOf { LightPucksColors }
