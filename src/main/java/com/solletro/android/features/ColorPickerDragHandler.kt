/*
 * Sets brightness from where the pointer is at each drag event and keeps the hex field in step,
 * clearing any hex error.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerDragHandler(
    private val scope: PointerInputScope,
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change consumed so that other pointer handlers that check consumption do not
        // also act on this movement.
        change.consume()
        var lBri by bri
        // Uses the pointer's absolute x rather than summing dragAmount, so dragging past the ends
        // pins brightness at 0 or 1. For example, x 300 on width 200 gives 1.
        lBri = (change.position.x / scope.size.width).coerceIn(0f, 1f)
        hexText.value = currentHex(hue, sat, bri).removePrefix("#")
        hexError.value = false
    }
}
