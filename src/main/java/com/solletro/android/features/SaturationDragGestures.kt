package com.solletro.android.features

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles drag gestures on the saturation strip to update the saturation value.
 * Updates saturation, hex text, and hex error state.
 */
suspend fun PointerInputScope.saturationDragGestures(
    sat: MutableState<Float>,
    hue: MutableState<Float>,
    bri: MutableState<Float>,
    hexText: MutableState<String>,
    hexError: MutableState<Boolean>,
) {
    // Same mapping as the tap handler. The change is consumed so parent handlers do not also react
    // to the drag.
    detectDragGestures(
        onDrag = { change, _ ->
            change.consume()
            sat.value = (change.position.x / size.width).coerceIn(0f, 1f)
            hexText.value = currentHex(hue, sat, bri).removePrefix("#")
            hexError.value = false
        },
    )
}
