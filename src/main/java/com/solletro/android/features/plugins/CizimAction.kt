/*
 * Sealed set of drawing operations: point-list strokes, two-point shapes and fills that carry only
 * a color.
 */
package com.solletro.android.features.plugins

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

sealed class CizimAction {
    data class Stroke(val points: List<Offset>, val color: Color, val strokeWidth: Float, val tool: CizimTool) : CizimAction()
    /**
     * The shape's geometry comes only from the start and end offsets, and the tool chooses which
     * shape is drawn.
     */
    data class Shape(val tool: CizimTool, val start: Offset, val end: Offset, val color: Color, val strokeWidth: Float) : CizimAction()
    data class Fill(val color: Color) : CizimAction()
}
