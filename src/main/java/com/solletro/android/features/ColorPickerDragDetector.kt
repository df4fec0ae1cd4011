/*
 * Connects drag gestures on the brightness control to ColorPickerDragHandler, which updates the
 * same brightness, hex text and error state that a tap does.
 */
package com.solletro.android.features

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerDragDetector(
    private val bri: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val hexText: MutableState<String>,
    private val hexError: MutableState<Boolean>
) {
    /**
     * The handler keeps scope so that each drag event can read the control's current width.
     */
    suspend fun detect(scope: PointerInputScope) {
        scope.detectDragGestures(
            onDrag = ColorPickerDragHandler(scope, bri, hue, sat, hexText, hexError)
        )
    }
}
