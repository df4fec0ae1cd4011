/*
 * Click action that passes the typed code to onAddByCode, then empties the shared input.
 */
package com.solletro.android.friends

import androidx.compose.runtime.MutableState

private class AddByCodeAction(
    private val onAddByCode: (String) -> Unit,
    private val directCodeInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onAddByCode(directCodeInput.value)
        directCodeInput.value = ""
    }
}
