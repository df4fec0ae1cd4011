/*
 * Turns a tap's horizontal position into brightness. It then rewrites the hex field from the
 * current hue, saturation and brightness and clears the hex error flag.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerBriTapHandler(
    private val scope: PointerInputScope,
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        var lBri by bri
        // Divides by the width read at tap time, so a resized control still maps correctly. For
        // example, x 50 on width 200 gives 0.25, and taps past either edge clamp to 0 or 1.
        lBri = (offset.x / scope.size.width).coerceIn(0f, 1f)
        // Runs after the write above, so the hex string is built from the new brightness. Any
        // leading # is stripped before it is stored.
        hexText.value = currentHex(hue, sat, bri).removePrefix("#")
        hexError.value = false
    }
}
