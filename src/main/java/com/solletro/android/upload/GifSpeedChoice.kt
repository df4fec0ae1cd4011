/*
 * Turns a speed index into a gifSpeed value: 0 gives 50, 2 gives 200, and any other index gives
 * 100.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState

internal class GifSpeedChoice(
    private val gifSpeed: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        gifSpeed.value = when (idx) {
            0 -> 50
            2 -> 200
            else -> 100
        }
    }
}
