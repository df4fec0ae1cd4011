package com.solletro.android.features

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Screen mode definitions
data class ScreenMode(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val gradientColors: List<Color>,
    val description: String,
    val pluginId: String? = null,
    val tapCycleLabels: List<String> = emptyList()
)
