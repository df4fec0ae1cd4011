/*
 * Turns a whole percent into a fraction, unclamped: 45 gives 0.45f, 150 gives 1.5f.
 */
package com.solletro.android.settings

internal class ProgressFractionAction(private val percent: Int) : Function0<Float> {
    override fun invoke(): Float = percent / 100f
}
