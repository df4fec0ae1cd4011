package com.solletro.android.features

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles tap gestures on the saturation strip to update the saturation value.
 * Updates saturation, hex text, and hex error state.
 */
suspend fun PointerInputScope.tapSaturation(
    sat: MutableState<Float>,
    hue: MutableState<Float>,
    bri: MutableState<Float>,
    hexText: MutableState<String>,
    hexError: MutableState<Boolean>,
) {
    // Tap sets saturation to the x fraction, clamped to 0–1; 75px on 300px gives 0.25. Hex text is
    // regenerated and any error cleared.
    detectTapGestures(
        onTap = { offset ->
            sat.value = (offset.x / size.width).coerceIn(0f, 1f)
            hexText.value = currentHex(hue, sat, bri).removePrefix("#")
            hexError.value = false
        },
    )
}
