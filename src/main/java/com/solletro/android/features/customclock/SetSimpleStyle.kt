package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

/**
 * Apply simple clock style.
 */
object SetSimpleStyle : (CustomClockElement) -> CustomClockElement {
    /**
     * Only the format, which holds the icon style, changes; copy carries every other field over
     * unchanged.
     */
    override fun invoke(it: CustomClockElement): CustomClockElement =
        it.copy(format = "SIMPLE")
}
