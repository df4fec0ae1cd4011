package com.solletro.android.alarm

import androidx.compose.runtime.MutableState

/**
 * Holds no picker state and only hides the picker.
 */
private class AlarmDialogDismissTimePicker(
    private val showTimePickerDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cancel: closes the picker without changing hour/minute.
        showTimePickerDelegate.value = false
    }
}
