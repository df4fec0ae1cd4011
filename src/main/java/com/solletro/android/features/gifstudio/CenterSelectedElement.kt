package com.solletro.android.features.gifstudio

import com.solletro.shared.data.model.CustomClockElement
import com.solletro.shared.data.model.CustomClockElementType

internal object CenterSelectedElement : (CustomClockElement) -> CustomClockElement {
    /** Moves the element to the canvas centre (120, 120). Rect and
     *  triangle are offset by half their size on both axes, line only
     *  on x, so their visual centre lands there; every other type gets
     *  cx/cy set to the centre directly. */
    override fun invoke(el: CustomClockElement): CustomClockElement {
            // Example: a rect 60 wide gets cx = 120 - 30 = 90. A width over 240 gives a negative
            // value, which is clamped to 0.
            val cx = when (el.type) {
                CustomClockElementType.SHAPE_RECT,
                CustomClockElementType.SHAPE_LINE,
                CustomClockElementType.SHAPE_TRIANGLE -> (120 - el.width / 2).coerceIn(0, 240)
                else -> 120
            }
            // Line is not in this list, so it keeps cy = 120 and is offset only on x.
            val cy = when (el.type) {
                CustomClockElementType.SHAPE_RECT,
                CustomClockElementType.SHAPE_TRIANGLE -> (120 - el.height / 2).coerceIn(0, 240)
                else -> 120
            }
            return el.copy(x = cx, y = cy)
        }
}
