/*
 * Bundles the text, two accent colors and the icon that present one upload mode; as a data class,
 * variants can be made with copy().
 */
package com.solletro.android.upload

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class UploadModeVisuals(
    val studioTitle: String,
    val heroTitle: String,
    val heroSubtitle: String,
    val previewLabel: String,
    val emptyTitle: String,
    val emptySubtitle: String,
    val accent: Color,
    val accentSecondary: Color,
    val icon: ImageVector
)
