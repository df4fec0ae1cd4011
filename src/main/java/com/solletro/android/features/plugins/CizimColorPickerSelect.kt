package com.solletro.android.features.plugins

import androidx.compose.ui.graphics.Color

/**
 * Selects a color from the picker's swatches.
 */
internal class CizimColorPickerSelect(
    private val onColorSelected: (Color) -> Unit,
    private val color: Color,
) : (() -> Unit) {
    override fun invoke() {
        // The colour is fixed at construction, so each swatch needs its own instance.
        onColorSelected(color)
    }
}
