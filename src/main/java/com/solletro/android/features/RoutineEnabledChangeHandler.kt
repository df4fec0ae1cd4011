/*
 * Builds the autopilot switch callback, storing the new flag and clearing routineSaveError on
 * every change.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineEnabledChangeHandler(
    routineEnabled: MutableState<Boolean>,
    routineSaveError: MutableState<String?>,
): (Boolean) -> Unit = {
    routineEnabled.value = it
    routineSaveError.value = null
}
