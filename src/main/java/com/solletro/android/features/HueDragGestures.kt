package com.solletro.android.features

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles drag gestures on the hue strip to update the hue value.
 * Updates hue, hex text, and hex error state.
 */
suspend fun PointerInputScope.hueDragGestures(
    hue: MutableState<Float>,
    sat: MutableState<Float>,
    bri: MutableState<Float>,
    hexText: MutableState<String>,
    hexError: MutableState<Boolean>,
) {
    // Maps pointer x to 0–360 degrees; 150px on a 300px strip gives 180. The clamp holds while
    // dragging past either end, and the hex field follows the slider.
    detectDragGestures(
        onDrag = { change, _ ->
            change.consume()
            hue.value = (change.position.x / size.width * 360f).coerceIn(0f, 360f)
            hexText.value = currentHex(hue, sat, bri).removePrefix("#")
            hexError.value = false
        },
    )
}
