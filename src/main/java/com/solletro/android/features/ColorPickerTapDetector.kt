/*
 * Connects taps on the saturation and brightness area to ColorPickerTapHandler, which sets both
 * values from a single tap position.
 */
package com.solletro.android.features

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerTapDetector(
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>
) {
    suspend fun detect(scope: PointerInputScope) {
        // Arguments go in sat, bri, hue order to match the handler's constructor. All three have
        // the same type, so a swapped order would still compile.
        scope.detectTapGestures(
            onTap = ColorPickerTapHandler(scope, sat, bri, hue, hexText, hexError)
        )
    }
}
