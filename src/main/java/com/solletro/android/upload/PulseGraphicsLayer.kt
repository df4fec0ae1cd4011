/*
 * Graphics-layer block that applies the current pulse scale equally to X and Y, so the element
 * grows and shrinks uniformly.
 */
package com.solletro.android.upload

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PulseGraphicsLayer(
    private val pulseScale: State<Float>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.apply {
            scaleX = pulseScale.value
            scaleY = pulseScale.value
        }
    }
}
