package com.solletro.android.alarm

import androidx.compose.runtime.MutableState

/**
 * Closes the animation dropdown.
 */
internal fun dismissDropdownAction(
    showAnimDropdown: MutableState<Boolean>
): () -> Unit = {
    showAnimDropdown.value = false
}
