/*
 * Begins a drag gesture by setting the shared start and current offsets, which shape tools use at
 * drag end. Freehand tools get a fresh one-point buffer. The fill tool emits its action right
 * away, and the drag-end handler ignores that tool.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Handles drag start: records initial position and begins a new stroke or fill.
 */
internal class CizimCanvasDragStart(
    private val state: EkranCizimiUiState,
    private val onActionComplete: (CizimAction) -> Unit,
    private val dragStart: MutableState<Offset>,
    private val dragCurrent: MutableState<Offset>,
    private val currentPoints: MutableState<List<Offset>>,
) : ((Offset) -> Unit) {
    override fun invoke(offset: Offset) {
        dragStart.value = offset
        dragCurrent.value = offset
        if (state.currentTool in listOf(CizimTool.BRUSH, CizimTool.PEN, CizimTool.ERASER)) {
            currentPoints.value = listOf(offset)
        }
        if (state.currentTool == CizimTool.FILL) {
            onActionComplete(CizimAction.Fill(state.currentColor))
        }
    }
}
