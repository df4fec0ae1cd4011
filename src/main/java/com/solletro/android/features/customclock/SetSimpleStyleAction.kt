package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

/**
 * Action callback for applying simple clock style.
 */
class SetSimpleStyleAction(
    private val onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Passes a transform, so onUpdate applies it to whichever element it holds.
        onUpdate(SetSimpleStyle)
    }
}
