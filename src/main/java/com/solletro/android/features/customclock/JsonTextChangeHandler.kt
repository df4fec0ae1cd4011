/*
 * Builds an onValueChange callback that writes each edit into the given state.
 */
package com.solletro.android.features.customclock

import androidx.compose.runtime.MutableState

internal fun JsonTextChangeHandler(jsonText: MutableState<String>): (String) -> Unit = {
    jsonText.value = it
}
