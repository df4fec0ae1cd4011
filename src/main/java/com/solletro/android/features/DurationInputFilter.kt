/*
 * Keeps a field edit only if it has at most four digits; empty text passes, so the field can be
 * cleared.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

// onValueChange
internal class DurationInputFilter(
    private val durationInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        if (v.all { it.isDigit() } && v.length <= 4) durationInput.value = v
    }
}
