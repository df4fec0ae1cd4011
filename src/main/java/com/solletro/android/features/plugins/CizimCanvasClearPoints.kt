/*
 * Resets the shared in-progress stroke point buffer to an empty list, discarding any points not
 * yet emitted.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Clears the current point buffer.
 */
internal class CizimCanvasClearPoints(
    private val currentPoints: MutableState<List<Offset>>,
) : (() -> Unit) {
    override fun invoke() {
        currentPoints.value = emptyList()
    }
}
