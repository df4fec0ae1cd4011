/*
 * Paints the sat and bri panel for the current hue and marks the point chosen by sat and bri. The
 * first layer fades from white to the full hue across the width, and a second layer darkens it
 * downward.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class SatBriCanvasDraw(
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawRect(
            brush = Brush.horizontalGradient(
                listOf(Color.White, Color.hsv(hue.value, 1f, 1f)),
            ),
        )
        // This is drawn over the first rectangle, so the bottom edge is black at every sat while
        // the top keeps the horizontal gradient.
        canvas.drawRect(
            brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)),
        )
        val cx = sat.value * canvas.size.width
        // The y axis is inverted so that bri 1 sits at the top, as in SatBriDragChange. For
        // example, bri 0.25 on a 400-px-high panel gives cy = 300.
        val cy = (1f - bri.value) * canvas.size.height
        // A black ring just outside a white ring keeps the marker visible over both light and dark
        // parts of the panel.
        canvas.drawCircle(
            color = Color.Black,
            radius = with(canvas) { 13.dp.toPx() },
            center = Offset(cx, cy),
            style = Stroke(width = with(canvas) { 2.dp.toPx() }),
        )
        canvas.drawCircle(
            color = Color.White,
            radius = with(canvas) { 11.dp.toPx() },
            center = Offset(cx, cy),
            style = Stroke(width = with(canvas) { 2.dp.toPx() }),
        )
    }
}
