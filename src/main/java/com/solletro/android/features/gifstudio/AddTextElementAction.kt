/*
 * Wraps the view model as a no-argument callback that adds one TEXT element each time it is
 * invoked.
 */
package com.solletro.android.features.gifstudio

import com.solletro.shared.data.model.CustomClockElementType

internal class AddTextElementAction(
    private val viewModel: GifStudioViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addElement(CustomClockElementType.TEXT)
    }
}
