package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockElement

/**
 * Action callback for applying animated clock style.
 */
class SetAnimatedStyleAction(
    private val onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Hands over the transform, not an element, leaving onUpdate to choose the target.
        onUpdate(SetAnimatedStyle)
    }
}
