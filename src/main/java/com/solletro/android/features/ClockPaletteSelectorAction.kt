/*
 * Binds one palette to the selection callback; invoking it reports that palette as selected.
 */
package com.solletro.android.features

internal class ClockPaletteSelectorAction(
    private val onPaletteSelected: (ClockPalette) -> Unit,
    private val palette: ClockPalette,
) : Function0<Unit> {
    override fun invoke() = onPaletteSelected(palette)
}
