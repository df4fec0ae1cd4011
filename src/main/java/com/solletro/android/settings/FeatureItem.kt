/*
 * Holds a feature's display name, icon, color and navigation route.
 */
package com.solletro.android.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class FeatureItem(
    val name: String,
    val icon: ImageVector,
    val color: Color,
    val route: String,
)
