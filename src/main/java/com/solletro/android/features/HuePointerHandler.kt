/*
 * Maps a tap offset to a pure hue, stores the color and reports it as hex through the callback.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HuePointerHandler(
    private val scope: PointerInputScope,
    private val onColorChanged: (String) -> Unit,
    private val selectedColor: MutableState<Color>
) : ((Offset) -> Unit) {
    override fun invoke(offset: Offset) {
        val hue = (offset.x / scope.size.width).coerceIn(0f, 1f) * 360f
        val newColor = Color.hsv(hue, 1f, 1f)
        selectedColor.value = newColor
        // Masking drops alpha so only RGB is printed; half width gives hue 180 and "#00FFFF".
        onColorChanged("#%06X".format(0xFFFFFF and newColor.toArgb()))
    }
}
