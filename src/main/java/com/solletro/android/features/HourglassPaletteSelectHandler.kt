/*
 * When invoked, reports the palette's id to the selection callback.
 */
package com.solletro.android.features

internal class HourglassPaletteSelectHandler(
    private val onSelected: (Int) -> Unit,
    private val palette: HourglassThemePalette
) : () -> Unit {
    override fun invoke() = onSelected(palette.id)
}
