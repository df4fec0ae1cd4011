/*
 * Defines two fixed composable icon lambdas for overlay controls. Both are drawn at 26dp and
 * tinted white at 70% alpha, and each passes a content description for accessibility.
 */
package com.solletro.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws the CenterFocusStrong material icon. It handles no clicks itself, so any action must come
 * from the surrounding control.
 */
internal val centerFocusIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.CenterFocusStrong,
        "Odakla",
        Modifier.size(26.dp),
        Color.White.copy(alpha = 0.7f)
    )
}

/**
 * Uses the same size and tint as the focus icon so the two controls match, and shows the
 * Brightness6 icon.
 */
internal val resetExposureIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Brightness6,
        "Parlaklık sıfırla",
        Modifier.size(26.dp),
        Color.White.copy(alpha = 0.7f)
    )
}
