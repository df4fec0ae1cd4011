package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

/**
 * Writes the slider value, truncated to Int, into the element's size.
 */
internal class ElementSizeChange(
    private val onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit
) : (Float) -> Unit {
    /**
     * Truncates toward zero, so 12.9 becomes 12; NaN becomes 0.
     */
    override fun invoke(it: Float) = onUpdate { el ->
        el.copy(size = it.toInt())
    }

}
