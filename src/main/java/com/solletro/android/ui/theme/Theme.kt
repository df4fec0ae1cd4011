package com.solletro.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.solletro.android.locale.LocalAppLanguage
import com.solletro.android.locale.LocaleManager

/**
 * Gives the app's content ThemeManager's palette, the chosen language and a Material scheme
 * drawn from the same palette.
 */
@Composable
fun PucksTheme(content: @Composable () -> Unit) {
    val colors = ThemeManager.colors
    val scheme = (if (colors.isDark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        background = colors.background,
        onBackground = colors.primaryText,
        surface = colors.surface,
        onSurface = colors.primaryText,
        surfaceVariant = colors.surfaceAlt,
        onSurfaceVariant = colors.secondaryText,
        outline = colors.divider,
        error = colors.accentRed
    )
    CompositionLocalProvider(
        LocalPucksColors provides colors,
        LocalAppLanguage provides LocaleManager.currentLanguage
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
