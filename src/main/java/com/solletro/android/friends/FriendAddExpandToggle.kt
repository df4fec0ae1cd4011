/*
 * Flips the shared expanded flag on each call, so repeated taps alternate between open and closed.
 */
package com.solletro.android.friends

import androidx.compose.runtime.MutableState

internal class FriendAddExpandToggle(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
