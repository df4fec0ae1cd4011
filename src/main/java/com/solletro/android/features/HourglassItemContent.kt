/*
 * Renders one hourglass palette card inside a lazy list, marking it active only when its id equals
 * the selected theme id.
 */
package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HourglassItemContent(
    private val items: List<HourglassThemePalette>,
    private val selected: Int,
    private val onSelected: (Int) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items.
        val palette = items[index]
        val isActive = palette.id == selected
        // Keyed on the callback and the palette, so recompositions reuse one handler until either
        // of them changes.
        val onSelect = remember(onSelected, palette) {
            HourglassPaletteSelectHandler(onSelected, palette)
        }
        HourglassPaletteCard(
            palette = palette,
            isActive = isActive,
            onSelect = onSelect
        )
    }
}
