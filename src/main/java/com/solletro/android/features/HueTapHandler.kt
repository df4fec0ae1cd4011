/*
 * Sets hue from where a tap lands and then refreshes hexText from currentHex. Hex state stays in
 * step with hue.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HueTapHandler(
    private val scope: PointerInputScope,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The mapping matches HueDragChange, so taps outside the width clamp to 0 or 360.
        hue.value = (offset.x / scope.size.width).coerceIn(0f, 1f) * 360f
        // Dropping a leading "#" gives the same prefix-free form that HexTextFilter stores.
        hexText.value = currentHex(hue, sat, bri).removePrefix("#")
        // The new value comes from currentHex, so any earlier error flag no longer applies.
        hexError.value = false
    }
}
