/*
 * Flips a shared Compose boolean state each time it is called as a no-argument callback.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState

class ColorsExpandedToggle(
    private val colorsExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        colorsExpanded.value = !colorsExpanded.value
    }
}
