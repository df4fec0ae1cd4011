/*
 * Bundles the four Compose colors that style one upload banner's surface and icon.
 */
package com.solletro.android.upload

import androidx.compose.ui.graphics.Color

internal data class UploadBannerColors(
    val background: Color,
    val border: Color,
    val iconTint: Color,
    val iconBackground: Color
)
