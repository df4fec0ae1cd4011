/*
 * Runs a drag detector on the receiving pointer scope and passes each move to SatBriDragChange,
 * which updates sat, bri and the hex states. The call suspends while detecting drags.
 */
package com.solletro.android.features

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSatBriDrag(
    sat: MutableState<Float>,
    bri: MutableState<Float>,
    hue: MutableState<Float>,
    hexText: MutableState<String>,
    hexError: MutableState<Boolean>,
) = detectDragGestures(
    onDrag = SatBriDragChange(this, sat, bri, hue, hexText, hexError),
)
