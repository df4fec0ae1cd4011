/*
 * Adapts a slider's float callback by wrapping each value in ElementSizeUpdate and passing it to
 * onUpdate.
 */
package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

private class SizeSliderChange(
    val onUpdate: (update: (CustomClockElement) -> CustomClockElement) -> Unit
) :
    Function1<Float, Unit> {
    override fun invoke(s: Float) {
        onUpdate(ElementSizeUpdate(s))
    }
}
