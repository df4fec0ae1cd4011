/*
 * Finishes a drag gesture by turning the shared drag state into one completed CizimAction for the
 * active tool. It reads the point buffer filled by the drag-start and drag-move handlers, or the
 * start and current offsets they record, so it must run after them for the same gesture.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Handles drag end: finalises the current stroke or shape and emits the action.
 */
internal class CizimCanvasDragEnd(
    private val state: EkranCizimiUiState,
    private val onActionComplete: (CizimAction) -> Unit,
    private val currentPoints: MutableState<List<Offset>>,
    private val dragStart: MutableState<Offset>,
    private val dragCurrent: MutableState<Offset>,
) : (() -> Unit) {
    override fun invoke() {
        when (state.currentTool) {
            CizimTool.BRUSH, CizimTool.PEN, CizimTool.ERASER -> {
                // An empty buffer emits nothing and leaves the state as it is.
                if (currentPoints.value.isNotEmpty()) {
                    onActionComplete(
                        CizimAction.Stroke(
                            points = currentPoints.value,
                            color = if (state.currentTool == CizimTool.ERASER) state.bgColor else state.currentColor,
                            strokeWidth = state.brushSize,
                            tool = state.currentTool,
                        )
                    )
                    // Reassigning the state, rather than changing the list, leaves the list held
                    // by the emitted Stroke unchanged.
                    currentPoints.value = emptyList()
                }
            }
            // There is no size check here, so if start and current are equal the emitted shape has
            // zero size.
            CizimTool.LINE, CizimTool.RECT, CizimTool.CIRCLE -> {
                onActionComplete(
                    CizimAction.Shape(
                        tool = state.currentTool,
                        start = dragStart.value,
                        end = dragCurrent.value,
                        color = state.currentColor,
                        strokeWidth = state.brushSize,
                    )
                )
            }
            else -> {}
        }
    }
}
