package com.solletro.android.features

import androidx.compose.ui.graphics.Color

/**
 * A game the device can start from the remote control's game row.
 */
data class GameInfo(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Color
)
