/*
 * Calls addElement with SHAPE_TRIANGLE plus the extra argument "HOLLOW", then sets the shared
 * expanded flag to false so the shape menu closes afterwards.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.CustomClockElementType

internal class AddHollowTriangleElement(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addElement(CustomClockElementType.SHAPE_TRIANGLE, "HOLLOW")
        expandedShapeMenu.value = false
    }
}
