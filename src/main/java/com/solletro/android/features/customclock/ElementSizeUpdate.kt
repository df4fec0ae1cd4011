/*
 * Builds an element update that returns a copy with size set to the float truncated, so 12.7 gives
 * 12.
 */
package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

internal class ElementSizeUpdate(val s: Float) : Function1<CustomClockElement, CustomClockElement> {
    override fun invoke(it: CustomClockElement): CustomClockElement {
        return it.copy(size = s.toInt())
    }
}
