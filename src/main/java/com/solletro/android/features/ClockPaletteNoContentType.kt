/*
 * Gives every palette a null content type, so all palettes share one type.
 */
package com.solletro.android.features

internal object ClockPaletteNoContentType : Function1<ClockPalette, Nothing?> {
    override fun invoke(palette: ClockPalette): Nothing? = null
}
