/*
 * Hides the card's delete hint first, then runs the supplied delete callback.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.runtime.MutableState

internal class PluginCardDeleteAction(
    private val onDelete: () -> Unit,
    private val showDeleteHint: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteHint.value = false
        onDelete()
    }
}
