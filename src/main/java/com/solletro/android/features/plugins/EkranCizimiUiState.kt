/*
 * Immutable state holding applied actions and a separate redo stack, plus the active tool, colour,
 * brush size (default 8f), background colour and flags for sending, messages and the colour
 * picker.
 */
package com.solletro.android.features.plugins

import androidx.compose.ui.graphics.Color

data class EkranCizimiUiState(
    val actions:  List<CizimAction> = emptyList(),
    val redoStack: List<CizimAction> = emptyList(),
    val currentTool: CizimTool      = CizimTool.BRUSH,
    val currentColor: Color         = Color.White,
    val brushSize: Float            = 8f,
    val bgColor:   Color            = Color.Black,
    val isSending: Boolean          = false,
    val sendSuccess: Boolean        = false,
    val error:     String?          = null,
    val info:      String?          = null,
    val showColorPicker: Boolean    = false
) {
    /**
     * Undo is offered only while at least one action remains.
     */
    val canUndo: Boolean get() = actions.isNotEmpty()
    /**
     * Redo depends only on the redo stack, independent of the action list.
     */
    val canRedo: Boolean get() = redoStack.isNotEmpty()
}
