/*
 * Builds the callback that turns fast mode off and clears routineSaveError, even when it is
 * already off.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineModeFastOffHandler(
    routineModeFast: MutableState<Boolean>,
    routineSaveError: MutableState<String?>,
): () -> Unit = {
    routineModeFast.value = false
    routineSaveError.value = null
}
