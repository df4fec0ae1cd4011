/*
 * Hides a card's delete hint by setting the shared state to false.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.runtime.MutableState

internal class PluginCardHideHint(private val showDeleteHint: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteHint.value = false
    }
}
