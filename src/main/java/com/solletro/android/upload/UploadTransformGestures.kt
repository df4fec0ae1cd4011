/*
 * Pinch and drag on the upload preview: each event scales by the zoom factor, adds the pan, and
 * flags the view as user-transformed. Rotation is ignored.
 */
package com.solletro.android.upload

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.uploadTransformGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    hasUserTransformed: MutableState<Boolean>,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(0.3f, 5f)
        offset.value = offset.value + pan
        hasUserTransformed.value = true
    }
}
