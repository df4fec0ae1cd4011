/*
 * Updates shared drag state on each pointer move. The current position always advances, and shape
 * tools read it at drag end, while freehand tools also grow the point buffer.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Handles drag move: appends point to current stroke or updates shape end.
 */
internal class CizimCanvasDragMove(
    private val state: EkranCizimiUiState,
    private val dragCurrent: MutableState<Offset>,
    private val currentPoints: MutableState<List<Offset>>,
) : ((PointerInputChange, Offset) -> Unit) {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        dragCurrent.value = change.position
        if (state.currentTool in listOf(CizimTool.BRUSH, CizimTool.PEN, CizimTool.ERASER)) {
            // Appending builds a new list, so each move copies all earlier points.
            currentPoints.value = currentPoints.value + change.position
        }
    }
}
