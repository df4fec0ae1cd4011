/*
 * Input handler that accepts an edit only when it is at most five digit characters; a rejected
 * edit leaves the previous value in place.
 */
package com.solletro.android.friends

import androidx.compose.runtime.MutableState

internal class DirectCodeInputFilter(
    private val directCodeInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        // An empty string passes this test, so the field can still be cleared.
        if (code.length <= 5 && code.all { it.isDigit() }) {
            directCodeInput.value = code
        }
    }
}
