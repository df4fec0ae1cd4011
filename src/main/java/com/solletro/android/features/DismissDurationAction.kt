/*
 * Closes the duration dialog without touching the typed input or the interval.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

// onDismiss
internal class DismissDurationAction(
    private val showDurationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDurationDialog.value = false
    }
}
