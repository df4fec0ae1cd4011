/*
 * Draws the brightness slider as a rounded track shaded from black to the current hue and
 * saturation at full brightness, with a thumb placed by brightness. The states are read while
 * drawing, so the slider follows every handler update.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class ColorPickerTrackDrawer(
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val trackH = 20.dp.toPx()
            // Centres the track vertically. If 20dp is 40px on a 100px canvas, the top sits at
            // 30px.
            val trackTop = (size.height - trackH) / 2f

            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Black,
                        Color.hsv(hue.value, sat.value, 1f)
                    )
                ),
                topLeft = Offset(0f, trackTop),
                size = Size(size.width, trackH),
                cornerRadius = CornerRadius(trackH / 2f)
            )

            // The thumb centre runs from x 0 at brightness 0 to the full width at 1, so at either
            // end half the thumb lies past the track. Brightness 0.5 on 300px puts it at 150px.
            val tx = bri.value * size.width
            val ty = size.height / 2f
            val tr = 14.dp.toPx()
            drawCircle(color = Color.White, radius = tr, center = Offset(tx, ty))
            // Drawn over the white disc with a radius 4dp smaller, which leaves a white ring
            // around the current colour.
            drawCircle(
                color = Color.hsv(
                    hue.value,
                    sat.value,
                    bri.value
                ),
                radius = tr - 4.dp.toPx(),
                center = Offset(tx, ty)
            )
            // Drawn last so that the outline stays above both discs.
            drawCircle(
                color = Color(0x66000000),
                radius = tr,
                center = Offset(tx, ty),
                style = Stroke(width = 1.5.dp.toPx())
            )
        }
    }
}
