/*
 * Callback object that sets the shared spec-visibility flag to false each time it runs.
 */
package com.solletro.android.features.customclock

import androidx.compose.runtime.MutableState

/** Action that hides the spec. */
internal class HideSpecAction(private val showSpec: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSpec.value = false
    }
}
