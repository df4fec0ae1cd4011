/*
 * Plays an overlay of fixed length for each string a flow delivers, putting the string into
 * overlayEvent and animating overlayProgress from 0 to 1.
 */
package com.solletro.android.features.plugins

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class OverlayEventCollector(
    private val overlayProgress: Animatable<Float, AnimationVector1D>,
    private val overlayEvent: MutableState<String>,
) : FlowCollector<String> {
    // Shows the event, plays the overlay animation from start to end, then clears the event.
    override suspend fun emit(value: String) {
        overlayEvent.value = value
        // This resets progress at once, so every event starts from 0.
        overlayProgress.snapTo(0f)
        // The animation runs linearly over 2400 ms, and emit suspends until it ends, so the next
        // value is handled only after this one finishes.
        overlayProgress.animateTo(1f, tween(durationMillis = 2400, easing = LinearEasing))
        overlayEvent.value = ""
    }
}
