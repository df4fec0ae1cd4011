/*
 * Renders one clock palette card inside a lazy list, marks it active when its colors agree with
 * the current colors, and sends taps to the selection callback.
 */
package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ClockPaletteItemContent(
    private val items: List<ClockPalette>,
    private val currentColors: Map<String, String>,
    private val onPaletteSelected: (ClockPalette) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A palette with no colors counts as active, and a key missing from currentColors fails
        // the match, so {bg=#FFF} matches {bg=#fff} but not {}.
        val palette = items[index]
        // A palette is active when every one of its colors matches the current colors, ignoring case
        val isActive = palette.colors.isEmpty() ||
            palette.colors.all { (key, value) ->
                currentColors[key]?.equals(value, ignoreCase = true) == true
            }
        PaletteCard(
            palette = palette,
            isActive = isActive,
            onSelect = ClockPaletteSelectorAction(onPaletteSelected, palette)
        )
    }
}
