/*
 * Steps the rotation back 90 degrees. Adding 360 before the modulo makes 0 become 270, not -90.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState

internal class RotateCounterClockwise(
    private val imageRotation: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        imageRotation.value = (imageRotation.value - 90 + 360) % 360
    }
}
