package com.solletro.android.alarm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Selects the animation at [index] and closes the dropdown.
 */
internal fun selectAnimationAction(
    index: Int,
    animationId: MutableIntState,
    showAnimDropdown: MutableState<Boolean>
): () -> Unit = {
    animationId.intValue = index
    showAnimDropdown.value = false
}
