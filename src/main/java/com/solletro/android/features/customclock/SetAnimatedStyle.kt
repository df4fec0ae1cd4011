package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

/**
 * Apply animated clock style.
 */
object SetAnimatedStyle : (CustomClockElement) -> CustomClockElement {
    /**
     * Only the format, which holds the icon style, changes; other fields are kept through copy.
     */
    override fun invoke(it: CustomClockElement): CustomClockElement =
        it.copy(format = "ANIMATED")
}
