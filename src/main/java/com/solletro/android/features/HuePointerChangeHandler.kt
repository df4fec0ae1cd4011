/*
 * Turns a drag position into a fully saturated, full-brightness color and stores it along with its
 * six-digit hex text.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HuePointerChangeHandler(
    private val scope: PointerInputScope,
    private val selectedColor: MutableState<Color>,
    private val pendingHex: MutableState<String>
) : ((PointerInputChange, Offset) -> Unit) {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consumes the change so other gesture handlers don't also act on it.
        change.consume()
        // Clamping keeps drags outside the bounds at hue 0 or 360.
        val hue = (change.position.x / scope.size.width).coerceIn(0f, 1f) * 360f
        val newColor = Color.hsv(hue, 1f, 1f)
        selectedColor.value = newColor
        pendingHex.value = "#%06X".format(0xFFFFFF and newColor.toArgb())
    }
}
