/*
 * Draws a horizontal saturation slider for the current hue and brightness, reading all three
 * values from shared Compose state each time it draws. The bar fades from zero to full saturation,
 * and a round thumb marks the current saturation along it.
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

internal class ColorPickerDialogCanvas(
    private val hue: MutableState<Float>,
    private val brightness: MutableState<Float>,
    private val saturation: MutableState<Float>
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            // Saturation track, vertically centered
            val satBarHeight = 20.dp.toPx()
            // Centers the bar vertically: a 60px-high canvas with a 20px bar gives a top of 20.
            val satBarTop = (size.height - satBarHeight) / 2f

            // Saturation gradient bar
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.hsv(hue.value, 0f, brightness.value),
                        Color.hsv(hue.value, 1f, brightness.value)
                    )
                ),
                topLeft = Offset(0f, satBarTop),
                size = Size(size.width, satBarHeight),
                cornerRadius = CornerRadius(satBarHeight / 2)
            )

            // Saturation pointer
            val pointerX = saturation.value * size.width
            // The thumb's x follows saturation across the full width, so 0.5 on a 300px canvas
            // places it at 150; y is the bar's center.
            val pointerY = size.height / 2f
            val pointerRadius = 14.dp.toPx()
            // Draw order matters: the white disk goes first, then a colored disk 4dp smaller sits
            // on top and leaves a white ring.
            drawCircle(
                color = Color.White,
                radius = pointerRadius,
                center = Offset(pointerX, pointerY)
            )
            drawCircle(
                color = Color.hsv(hue.value, saturation.value, brightness.value),
                radius = pointerRadius - 4.dp.toPx(),
                center = Offset(pointerX, pointerY)
            )
            // The outline is drawn last so it sits over both disks.
            drawCircle(
                color = Color(0x66000000),
                radius = pointerRadius,
                center = Offset(pointerX, pointerY),
                style = Stroke(width = 1.5f.dp.toPx())
            )
        }
    }
}
