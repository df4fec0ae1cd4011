/*
 * Text-change handler for the duration field that keeps only digits, capped at three characters.
 */
package com.solletro.android.alarm

import androidx.compose.runtime.MutableState

private class DurationSecTextChange(
    private val durationSecText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // For example, "12a345" becomes "123".
        durationSecText.value = v.filter { it.isDigit() }.take(3) // up to 999 s
    }
}
