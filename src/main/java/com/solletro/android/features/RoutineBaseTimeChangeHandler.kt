/*
 * Builds the base-time slider callback: it stores each new value and clears routineSaveError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineBaseTimeChangeHandler(
    routineBaseTime: MutableState<Float>,
    routineSaveError: MutableState<String?>,
): (Float) -> Unit = {
    routineBaseTime.value = it
    routineSaveError.value = null
}
