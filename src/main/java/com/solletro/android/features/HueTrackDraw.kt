/*
 * Draws a rounded hue gradient bar centred vertically, then a layered thumb whose x position maps
 * hue 0 to 360 linearly across the width; for example, hue 180 on a 300px width puts the thumb at
 * x 150. It only reads the hue state and never writes it.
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

/**
 * DrawScope extension that renders the hue strip and its thumb indicator.
 */
fun DrawScope.drawHueTrack(
    hueColors: List<Color>,
    hue: MutableState<Float>,
) {
    val trackH = 20.dp.toPx()
    // Centres the bar vertically; for example, a 60px height with a 20px bar gives a top of 20px.
    val trackTop = (size.height - trackH) / 2f

    // Track background
    drawRoundRect(
        brush = Brush.horizontalGradient(colors = hueColors),
        topLeft = Offset(0f, trackTop),
        size = Size(size.width, trackH),
        cornerRadius = CornerRadius(trackH / 2),
    )

    // Thumb
    val tx = hue.value / 360f * size.width
    val ty = size.height / 2f
    val tr = 14.dp.toPx()
    // Drawn first so that the smaller inner fill leaves a 4dp white ring around it.
    drawCircle(color = Color.White, radius = tr, center = Offset(tx, ty))
    // Always uses full saturation and value, so the thumb shows the pure hue.
    val hueColor = Color.hsv(hue = hue.value, saturation = 1f, value = 1f)
    drawCircle(
        color = hueColor,
        radius = tr - 4.dp.toPx(),
        center = Offset(tx, ty),
    )
    // Drawn last so the translucent outline sits over the white ring's edge.
    drawCircle(
        color = Color(0x66000000),
        radius = tr,
        center = Offset(tx, ty),
        style = Stroke(width = 1.5f.dp.toPx()),
    )
}
