/*
 * Calls addElement with SHAPE_HEART plus the extra argument "HOLLOW", then sets the shared
 * expanded flag to false so the shape menu closes.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.CustomClockElementType

internal class AddHollowHeartElement(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addElement(CustomClockElementType.SHAPE_HEART, "HOLLOW")
        expandedShapeMenu.value = false
    }
}
