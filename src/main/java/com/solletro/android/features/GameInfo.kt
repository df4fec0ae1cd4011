package com.solletro.android.features

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so only code in this file can use it.
 */
private data class GameInfo(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Color
)
