package com.solletro.android.upload

import androidx.compose.ui.graphics.Color

/**
 * Private top-level class, so it is visible only inside this file.
 */
private data class UploadBannerColors(
    val background: Color,
    val border: Color,
    val iconTint: Color,
    val iconBackground: Color
)
