/*
 * Click handler that flips one day's bit in the repeat bitmask.
 */
package com.solletro.android.alarm

import androidx.compose.runtime.MutableIntState

private class RepeatMaskToggle(
    private val dayIndex: Int,
    private val repeatMask: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // With mask 5 and dayIndex 2, 5 xor 4 gives 1; a second click restores 5.
        repeatMask.intValue = repeatMask.intValue xor (1 shl dayIndex)
    }
}
