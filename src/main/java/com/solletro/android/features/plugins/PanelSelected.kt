/*
 * Callable that stores the chosen panel in the selection state, replacing the previous choice.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState

internal class PanelSelected(
    private val selectedPanel: MutableState<TamagochiPanel>,
) : (TamagochiPanel) -> Unit {
override fun invoke(it: TamagochiPanel) {
            selectedPanel.value = it
        }
}
