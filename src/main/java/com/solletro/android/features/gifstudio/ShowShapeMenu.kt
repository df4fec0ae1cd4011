/*
 * Opens the shape menu by writing true to the shared MutableState flag it holds.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState

internal class ShowShapeMenu(private val expandedShapeMenu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expandedShapeMenu.value = true
    }
}
