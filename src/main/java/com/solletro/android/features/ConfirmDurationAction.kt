/*
 * Confirms the duration dialog: applies a valid typed value to the interval, then closes the
 * dialog.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

// onConfirm
internal class ConfirmDurationAction(
    private val durationInput: MutableState<String>,
    private val interval: MutableState<Float>,
    private val showDurationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val v = durationInput.value.toIntOrNull()
        // Values outside 1..3600, such as "0" or "5000", and empty input keep the old interval.
        if (v != null && v in 1..3600) interval.value = v.toFloat()
        showDurationDialog.value = false
    }
}
