/*
 * Callback that opens the dropdown by setting the visibility state it was constructed with to
 * true.
 */
package com.solletro.android.alarm

import androidx.compose.runtime.MutableState

private class AlarmDialogOpenAnimDropdown(
    private val showAnimDropdownDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAnimDropdownDelegate.value = true
    }
}
