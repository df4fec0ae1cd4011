/*
 * Builds the random clock face switch callback: it stores the new flag, then clears
 * routineSaveError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineRandomClockFacesChangeHandler(
    routineRandomClockFaces: MutableState<Boolean>,
    routineSaveError: MutableState<String?>,
): (Boolean) -> Unit = {
    routineRandomClockFaces.value = it
    routineSaveError.value = null
}
