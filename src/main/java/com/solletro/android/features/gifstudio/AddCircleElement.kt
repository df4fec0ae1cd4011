/*
 * Works as a no-argument callback that asks the view model to add a SHAPE_CIRCLE element, then
 * closes the shape menu by clearing its shared flag.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.CustomClockElementType

internal class AddCircleElement(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addElement(CustomClockElementType.SHAPE_CIRCLE)
        expandedShapeMenu.value = false
    }
}
