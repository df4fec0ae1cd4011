/*
 * Label edit handler: accepted text replaces the label state, while a rejected edit leaves the
 * previous label untouched.
 */
package com.solletro.android.alarm

import androidx.compose.runtime.MutableState

private class AlarmDialogLabelChange(
    private val labelDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 15 characters is ignored.
        if (it.length <= 15) labelDelegate.value = it
    }
}
