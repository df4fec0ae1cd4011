/*
 * Connects tap gestures on the brightness control to ColorPickerBriTapHandler, passing along the
 * shared state holders so that a tap updates brightness, the hex text and its error flag.
 */
package com.solletro.android.features

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerBriTapDetector(
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>
) {
    /**
     * Builds one handler per call. That handler keeps scope, so it can read the control's current
     * width at each tap.
     */
    suspend fun detect(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = ColorPickerBriTapHandler(scope, bri, hue, sat, hexText, hexError)
        )
    }
}
