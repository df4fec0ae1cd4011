package com.solletro.android.features

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings

/** "#RRGGBB" of the colour the hue, saturation and brightness states describe. */
internal fun currentHex(hue: MutableState<Float>, sat: MutableState<Float>, bri: MutableState<Float>): String =
    "#%06X".format(0xFFFFFF and Color.hsv(hue.value.coerceIn(0f, 360f), sat.value, bri.value).toArgb())

/** Six hex digits ("RRGGBB") move the three states to that colour; anything shorter flags an error. */
internal fun applyHex(
    hue: MutableState<Float>,
    sat: MutableState<Float>,
    bri: MutableState<Float>,
    hexError: MutableState<Boolean>,
    hex: String,
) {
    val rgb = hex.takeIf { it.length == 6 }?.toIntOrNull(16)
    if (rgb == null) {
        hexError.value = true
        return
    }
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(rgb or 0xFF000000.toInt(), hsv)
    hue.value = hsv[0]
    sat.value = hsv[1]
    bri.value = hsv[2]
    hexError.value = false
}

private val hueColors = listOf(0f, 60f, 120f, 180f, 240f, 300f, 360f).map { Color.hsv(it, 1f, 1f) }

/**
 * Picks a colour from a saturation/brightness panel, hue, saturation and brightness tracks and a
 * hex field; confirming hands "#RRGGBB" to [onConfirm].
 */
@Composable
fun ColorPickerDialog(
    title: String,
    initialHex: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val hue = remember { mutableStateOf(0f) }
    val sat = remember { mutableStateOf(0f) }
    val bri = remember { mutableStateOf(1f) }
    val hexError = remember { mutableStateOf(false) }
    val hexText = remember {
        mutableStateOf(initialHex.removePrefix("#").uppercase().also { applyHex(hue, sat, bri, hexError, it) })
    }
    val track = Modifier.fillMaxWidth().height(36.dp)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Canvas(
                    Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp))
                        .pointerInput(Unit) { detectSatBriDrag(sat, bri, hue, hexText, hexError) }
                        .pointerInput(Unit) { ColorPickerTapDetector(sat, bri, hue, hexText, hexError).detect(this) },
                    onDraw = SatBriCanvasDraw(hue, sat, bri)
                )
                Canvas(
                    track.pointerInput(Unit) { hueDragGestures(hue, sat, bri, hexText, hexError) }
                        .pointerInput(Unit) { detectHueTap(hue, sat, bri, hexText, hexError) }
                ) { drawHueTrack(hueColors, hue) }
                Canvas(
                    track.pointerInput(Unit) { saturationDragGestures(sat, hue, bri, hexText, hexError) }
                        .pointerInput(Unit) { tapSaturation(sat, hue, bri, hexText, hexError) },
                    onDraw = ColorPickerDialogCanvas(hue, bri, sat)
                )
                Canvas(
                    track.pointerInput(Unit) { ColorPickerDragDetector(bri, hue, sat, hexText, hexError).detect(this) }
                        .pointerInput(Unit) { ColorPickerBriTapDetector(bri, hue, sat, hexText, hexError).detect(this) },
                    onDraw = ColorPickerTrackDrawer(hue, sat, bri)
                )
                Box(
                    Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color.hsv(hue.value.coerceIn(0f, 360f), sat.value, bri.value))
                )
                OutlinedTextField(
                    value = hexText.value,
                    onValueChange = HexTextFilter(hexText, hue, sat, bri, hexError),
                    prefix = { Text("#") },
                    isError = hexError.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = ConfirmHexAction(onConfirm, hue, sat, bri), enabled = !hexError.value) {
                Text(AppStrings.get("ok"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.get("cancel")) } }
    )
}
