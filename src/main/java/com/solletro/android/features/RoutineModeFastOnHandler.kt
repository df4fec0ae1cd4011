/*
 * Builds the callback that turns fast mode on and clears routineSaveError, even when it is already
 * on.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineModeFastOnHandler(
    routineModeFast: MutableState<Boolean>,
    routineSaveError: MutableState<String?>,
): () -> Unit = {
    routineModeFast.value = true
    routineSaveError.value = null
}
