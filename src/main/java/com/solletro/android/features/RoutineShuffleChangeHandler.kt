/*
 * Builds the shuffle switch callback: it stores the new flag, then clears routineSaveError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineShuffleChangeHandler(
    routineShuffle: MutableState<Boolean>,
    routineSaveError: MutableState<String?>,
): (Boolean) -> Unit = {
    routineShuffle.value = it
    routineSaveError.value = null
}
