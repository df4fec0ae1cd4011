/*
 * Works as a no-argument callback that asks the view model to add a SHAPE_RECT element, then
 * closes the shape menu via its flag.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.CustomClockElementType

internal class AddRectElement(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addElement(CustomClockElementType.SHAPE_RECT)
        expandedShapeMenu.value = false
    }
}
