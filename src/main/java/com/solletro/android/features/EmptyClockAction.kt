/*
 * A no-op action for places where a clock callback is required.
 */
package com.solletro.android.features

internal object EmptyClockAction : () -> Unit {
    override fun invoke() {}
}
