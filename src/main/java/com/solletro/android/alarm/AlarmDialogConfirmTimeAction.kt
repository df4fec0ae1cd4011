package com.solletro.android.alarm

import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Confirms the time picker: copies the chosen values into the working state and closes the picker.
 */
private class AlarmDialogConfirmTimeAction(
    private val timePickerState: TimePickerState,
    private val hourDelegate: MutableIntState,
    private val minuteDelegate: MutableIntState,
    private val showTimePickerDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hour and minute change only here, on confirm. Until then the picker's values are a draft
     * that the dialog never shows.
     */
    override fun invoke() {
        hourDelegate.intValue = timePickerState.hour
        minuteDelegate.intValue = timePickerState.minute
        showTimePickerDelegate.value = false
    }
}
