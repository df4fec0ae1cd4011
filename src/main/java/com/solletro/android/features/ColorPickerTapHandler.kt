/*
 * Maps a tap in a two-dimensional area to saturation along x and brightness along y. It then
 * refreshes the hex field from the new colour and clears the hex error flag.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerTapHandler(
    private val scope: PointerInputScope,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        var lSat by sat
        lSat = (offset.x / scope.size.width).coerceIn(0f, 1f)
        var lBri by bri
        // Top edge is full brightness, bottom edge is black
        lBri = 1f - (offset.y / scope.size.height).coerceIn(0f, 1f)
        // Both writes come first, so the hex string reflects the updated saturation and
        // brightness.
        hexText.value = currentHex(hue, sat, bri).removePrefix("#")
        hexError.value = false
    }
}
