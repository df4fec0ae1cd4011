/*
 * Connects the view model's uiEvents to the overlay state, passing each emitted string to an
 * OverlayEventCollector.
 */
package com.solletro.android.features.plugins

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

class TamagochiUiEventsEffect(
    private val viewModel: TamagochiViewModel,
    private val overlayProgress: Animatable<Float, AnimationVector1D>,
    private val overlayEvent: MutableState<String>,
) {
    // uiEvents is a SharedFlow, so collecting never completes normally.
    suspend fun collectEvents() {
        // A single collector instance handles the whole collection, so events are shown one after
        // another.
        viewModel.uiEvents.collect(OverlayEventCollector(overlayProgress, overlayEvent))
    }
}
