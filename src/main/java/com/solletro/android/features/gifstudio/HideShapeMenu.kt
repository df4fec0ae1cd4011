/*
 * Closes the shape menu by writing false to the shared MutableState flag it holds.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState

internal class HideShapeMenu(private val expandedShapeMenu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expandedShapeMenu.value = false
    }
}
