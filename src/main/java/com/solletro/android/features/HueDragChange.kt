/*
 * Maps each drag move's pointer x position across the scope's width to a hue from 0 to 360. It
 * then refreshes hexText from currentHex and clears hexError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HueDragChange(
    private val scope: PointerInputScope,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming the change keeps other pointer handlers from also acting on this move.
        change.consume()
        // The absolute position is used, not the drag delta; x = 150 on a 600-px-wide area gives
        // 0.25 × 360 = 90.
        hue.value = (change.position.x / scope.size.width).coerceIn(0f, 1f) * 360f
        hexText.value = currentHex(hue, sat, bri).removePrefix("#")
        hexError.value = false
    }
}
