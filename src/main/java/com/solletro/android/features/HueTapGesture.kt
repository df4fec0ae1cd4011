/*
 * Runs a tap detector on the receiving pointer scope, with HueTapHandler setting hue and the hex
 * states on each tap. The call suspends while detecting taps.
 */
package com.solletro.android.features

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHueTap(
    hue: MutableState<Float>,
    sat: MutableState<Float>,
    bri: MutableState<Float>,
    hexText: MutableState<String>,
    hexError: MutableState<Boolean>,
) = detectTapGestures(
    onTap = HueTapHandler(this, hue, sat, bri, hexText, hexError),
)
