/*
 * Resets the preview's scale and offset, or toggles between scale 1 and a cover zoom computed from
 * the content aspect ratio.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Double-tap toggles between the user's transform reset and a "cover" zoom.
internal fun TransformResetHandler(
    hasUserTransformed: MutableState<Boolean>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    contentAspect: MutableState<Float>
) {
    if (hasUserTransformed.value) {
        scale.value = 1f
        offset.value = Offset.Zero
        hasUserTransformed.value = false
    } else {
        val coverScale = maxOf(contentAspect.value, 1f / contentAspect.value)
        // Aspect 0.5 gives coverScale 2, so scale 1 zooms to 2 and scale 2 returns to 1; a square
        // item stays at 1.
        val reqScale = if (scale.value <= 1f + 0.01f && coverScale > 1f + 0.01f) {
            coverScale
        } else {
            1f
        }
        scale.value = reqScale
        offset.value = Offset.Zero
    }
}
