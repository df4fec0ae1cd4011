/*
 * Calls addElement with SHAPE_STAR plus the extra argument "HOLLOW", then sets the shared expanded
 * flag to false so the shape menu closes.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.CustomClockElementType

internal class AddHollowStarElement(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addElement(CustomClockElementType.SHAPE_STAR, "HOLLOW")
        expandedShapeMenu.value = false
    }
}
