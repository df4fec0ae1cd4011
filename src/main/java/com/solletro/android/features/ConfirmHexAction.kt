/*
 * Acts as a no-argument callback that hands onConfirm the string currentHex builds from the shared
 * hue, sat and bri states.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal class ConfirmHexAction(
    private val onConfirm: (String) -> Unit,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(currentHex(hue, sat, bri))
    }
}
