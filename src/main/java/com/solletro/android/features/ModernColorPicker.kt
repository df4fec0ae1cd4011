package com.solletro.android.features

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * A labelled colour swatch over a hue strip. A tap on the strip reports "#RRGGBB" at once; a drag
 * moves the swatch and reports the colour where the finger lifts.
 */
@Composable
fun ModernColorPicker(
    label: String,
    colorHex: String,
    onColorChanged: (String) -> Unit,
) {
    val shown = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(Color.White)
    val selectedColor = remember(colorHex) { mutableStateOf(shown) }
    val pendingHex = remember(colorHex) { mutableStateOf(colorHex) }
    val hueStrip = remember { listOf(0f, 60f, 120f, 180f, 240f, 300f, 360f).map { Color.hsv(it, 1f, 1f) } }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.size(24.dp).background(selectedColor.value, CircleShape).border(1.dp, appDivider, CircleShape)
            )
            Text(label, color = appPrimaryText, style = MaterialTheme.typography.bodyMedium)
            Text(pendingHex.value.uppercase(), color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
        }
        Canvas(
            Modifier.fillMaxWidth().height(36.dp)
                .pointerInput(onColorChanged, selectedColor) { detectTapGestures(onTap = HuePointerHandler(this, onColorChanged, selectedColor)) }
                .pointerInput(onColorChanged, selectedColor, pendingHex) {
                    detectDragGestures(
                        onDragEnd = { onColorChanged(pendingHex.value) },
                        onDrag = HuePointerChangeHandler(this, selectedColor, pendingHex)
                    )
                }
        ) {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(
                android.graphics.Color.rgb(
                    (selectedColor.value.red * 255).toInt(),
                    (selectedColor.value.green * 255).toInt(),
                    (selectedColor.value.blue * 255).toInt()
                ),
                hsv
            )
            drawHueTrack(hueStrip, mutableStateOf(hsv[0]))
        }
    }
}
