/*
 * Shows a square preview of one slide image that the user can pan, pinch-zoom, double-tap and turn
 * in 90 degree steps, and then confirm. All transform state lives in the MutableState holders the
 * caller passes in, so the gesture handlers, the buttons, the graphics layer and the info text all
 * read and write the same scale, rotation and offset. The caller also keeps that state across
 * recompositions. The box writes its measured size into previewSize, and the double-tap handler
 * reads it to find the centre. Confirming turns the pan offset into a focal point clamped to 0..1
 * and passes it, with rotation and scale, to onConfirm.
 */
package com.solletro.android.features

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RotateLeft
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Declared on ColumnScope, so it must be called inside a caller's Column, and it adds one padded
 * Column there. scale is a multiplier where 1 means unzoomed, rotation is in degrees for
 * rotationZ, and offset is a pixel translation, all as graphicsLayer uses them below.
 */
@Composable
fun ColumnScope.SlideImagePreviewColumnContent(
    index: Int,
    uri: Uri,
    previewSize: MutableState<IntSize>,
    scale: MutableFloatState,
    rotation: MutableFloatState,
    offset: MutableState<Offset>,
    onConfirm: (focalPointX: Float, focalPointY: Float, offset: Offset) -> Unit,
    onDismiss: () -> Unit
) {
    // Children stack top to bottom: title row, hint, preview box, rotation row, info text, confirm
    // button.
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // index is zero-based, so index 0 is shown as image 1.
            Text(
                text = "Resim ${index + 1} — Ön İzleme",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = appPrimaryText
            )
            // Closing only calls onDismiss and leaves scale, rotation and offset as they are for
            // the caller to keep or discard.
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Kapat",
                    tint = appSecondaryText
                )
            }
        }

        // Gesture hint
        Text(
            text = "Sürükle: Kaydır  •  Pinch: Büyüt  •  Çift Tıkla: Sıfırla",
            color = appSecondaryText,
            style = MaterialTheme.typography.labelSmall
        )

        // The modifier order on the box matters: clipping comes before the gesture handlers and
        // the image layer, so a zoomed or moved image is cut off at the rounded square's edge.
        Spacer(modifier = Modifier.height(8.dp))

        // Preview image container (square, 1:1)
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
                .border(2.dp, appAccent.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .clipToBounds() // Crop content outside container
                .onSizeChanged { size -> previewSize.value = size }
                .pointerInput(Unit) {
                    // Pinch to zoom + drag to pan (focal point offset)
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.floatValue = (scale.floatValue * zoom).coerceIn(0.3f, 4f)
                        // Pan is added in raw screen pixels without dividing by scale, so a drag
                        // moves the image the same distance at any zoom. The gesture's rotation
                        // argument is ignored, so rotation only changes through the buttons. Zoom
                        // is multiplied and then clamped: at scale 3.5 a pinch factor of 1.5 gives
                        // 5.25, which is stored as 4.
                        offset.value = Offset(
                            x = offset.value.x + pan.x,
                            y = offset.value.y + pan.y
                        )
                    }
                }
                .pointerInput(Unit) {
                    // Double-tap zoom targeting + reset
                    detectTapGestures(
                        onDoubleTap = { tapPos: Offset ->
                            if (scale.floatValue > 1.1f) {
                                // Already zoomed → reset
                                scale.floatValue = 1f
                                // Above 1.1 a double tap counts as zoomed. It resets scale and
                                // offset but not rotation, unlike the reset button.
                                offset.value = Offset.Zero
                            } else {
                                // Jump to click point (where user tapped)
                                val cx = previewSize.value.width / 2f
                                // The centre comes from the size stored by onSizeChanged, so it is
                                // correct only after the box has been measured.
                                val cy = previewSize.value.height / 2f
                                val dx = tapPos.x - cx
                                val dy = tapPos.y - cy
                                // The offset below uses twice this factor, so the image shifts by
                                // 0.6 of the tap's distance from the centre.
                                val factor = 0.3f // Fraction toward click point
                                scale.floatValue = 2f
                                // Example: in a 400 by 400 box a tap at (300, 100) gives dx 100
                                // and dy -100, so scale becomes 2 and offset becomes (-60, 60).
                                // This moves the image left and down, toward the tapped corner's
                                // opposite side.
                                offset.value = Offset(-dx * (factor * 2), -dy * (factor * 2))
                            }
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the image to the square box whatever its own aspect ratio is,
            // so the offset maps directly to box pixels.
            Image(
                painter = rememberAsyncImagePainter(uri),
                contentDescription = "Ön İzleme",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Transform origin = preview center (transformOrigin default is 0.5,0.5)
                        scaleX = scale.floatValue
                        // State is read inside the graphicsLayer block, so gesture updates change
                        // the layer's transform without rebuilding the Image. Scale and rotation
                        // pivot on the layer's default centre origin.
                        scaleY = scale.floatValue
                        rotationZ = rotation.floatValue
                        // Translation is applied on top of the scale, in unscaled pixels, which
                        // matches how the pan handler adds pan deltas.
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                contentScale = ContentScale.FillBounds
            )

            // Overlay: "ESP32 Preview" label
            Text(
                text = "ESP32 Ön İzleme",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall
            )
        }

        // Each button below writes straight into the shared state, so the preview and the info
        // text update together.
        Spacer(modifier = Modifier.height(12.dp))

        // Rotation buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left rotate
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Kotlin's % keeps the sign of the left operand, so turning left goes 0, -90,
                // -180, -270 and then -0.0 rather than wrapping to positive values.
                FilledIconButton(
                    onClick = { rotation.floatValue = (rotation.floatValue - 90f) % 360f },
                    modifier = Modifier.size(44.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = appAccentOrange.copy(alpha = 0.15f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Rounded.RotateLeft,
                        contentDescription = "Sola Döndür",
                        tint = appAccentOrange,
                        modifier = Modifier.size(22.dp)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text("Sola", color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
            }

            // Right rotate
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Turning right goes 0, 90, 180, 270 and then 0. Mixing left and right turns can
                // leave negative values such as -90 that show the same orientation as 270.
                FilledIconButton(
                    onClick = { rotation.floatValue = (rotation.floatValue + 90f) % 360f },
                    modifier = Modifier.size(44.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = appAccentOrange.copy(alpha = 0.15f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Rounded.RotateRight,
                        contentDescription = "Sağa Döndür",
                        tint = appAccentOrange,
                        modifier = Modifier.size(22.dp)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text("Sağa", color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
            }

            // Reset
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The only control that clears all three values at once, including rotation.
                FilledIconButton(
                    onClick = {
                        scale.floatValue = 1f
                        rotation.floatValue = 0f
                        offset.value = Offset.Zero
                    },
                    modifier = Modifier.size(44.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Color(0xFF37474F).copy(alpha = 0.2f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = "Sıfırla",
                        tint = Color(0xFF69F0AE),
                        modifier = Modifier.size(22.dp)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text("Sıfırla", color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
            }
        }

        // The info line shows scale as a rounded percentage, for example 2.0 as 200%. Rotation is
        // truncated to an integer, so left turns show negative degrees such as -90°.
        Spacer(modifier = Modifier.height(6.dp))

        // Info text
        Text(
            text = "Ölçek: ${"%.0f".format(scale.floatValue * 100)}%  •  Döndürme: ${(rotation.floatValue.toInt()) % 360}°",
            color = appSecondaryText,
            style = MaterialTheme.typography.labelSmall
        )

        // On confirm, focal x and y are 0.5 minus the offset divided by 512, then clamped to 0..1.
        // For example, offset x 128 gives 0.25, and offset x -400 gives 1.28, stored as 1. Scale
        // and box size do not enter this formula. The third argument to onConfirm is an Offset
        // whose x carries the rotation in degrees and whose y carries the scale.
        Spacer(modifier = Modifier.height(12.dp))

        // Confirm button
        Button(
            onClick = {
                // Calculate focal point based on offset (translation)
                // When offset x,y shifts the image, it's like a focal point shift: (0.5 - x/width), (0.5 - y/height)
                // But since the image is fill-bounds in a square box, moving is equivalent.
                val focalX = 0.5f - (offset.value.x / 512f)
                val focalY = 0.5f - (offset.value.y / 512f)

                onConfirm(focalX.coerceIn(0f, 1f), focalY.coerceIn(0f, 1f), Offset(rotation.floatValue, scale.floatValue))
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen)
        ) {
            // The icon has no content description because the text label beside it already names
            // the action.
            Icon(imageVector = Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Uygula")
        }
    }
}
