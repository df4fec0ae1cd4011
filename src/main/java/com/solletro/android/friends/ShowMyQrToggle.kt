/*
 * Inverts the shared showMyQr flag on each call; the toggle's icon and label read the same state.
 */
package com.solletro.android.friends

import androidx.compose.runtime.MutableState

private class ShowMyQrToggle(
    private val showMyQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMyQr.value = !showMyQr.value
    }
}
