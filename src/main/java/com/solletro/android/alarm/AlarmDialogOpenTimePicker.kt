/*
 * Counterpart of the confirm and cancel actions, which set a visibility flag of the same name back
 * to false.
 */
package com.solletro.android.alarm

import androidx.compose.runtime.MutableState

/**
 * Opens the time picker.
 */
private class AlarmDialogOpenTimePicker(
    private val showTimePickerDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTimePickerDelegate.value = true
    }
}
