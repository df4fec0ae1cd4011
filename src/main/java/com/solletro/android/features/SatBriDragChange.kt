/*
 * Maps each drag move's pointer position to sat from x and bri from y over the scope size,
 * clamping each to 0..1. It then refreshes hexText from currentHex and clears hexError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SatBriDragChange(
    private val scope: PointerInputScope,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Uses the absolute position rather than the drag offset, so x = 300 of 600 gives sat 0.5.
        sat.value = (change.position.x / scope.size.width).coerceIn(0f, 1f)
        // Brightness grows towards the top of the panel
        bri.value = 1f - (change.position.y / scope.size.height).coerceIn(0f, 1f)
        hexText.value = currentHex(hue, sat, bri).removePrefix("#")
        hexError.value = false
    }
}
