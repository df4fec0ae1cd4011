/*
 * Steps the rotation 90 degrees clockwise, and the modulo wraps 270 back to 0.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState

internal class RotateClockwise(
    private val imageRotation: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        imageRotation.value = (imageRotation.value + 90) % 360
    }
}
