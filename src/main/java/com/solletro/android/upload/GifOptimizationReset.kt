/*
 * Turns optimization back on and clears the remembered original-choice URI, but only when the GIF
 * needs optimization. Otherwise both states are left untouched.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState

internal fun resetGifOptimization(
    gifNeedsOptimization: Boolean,
    useOptimization: MutableState<Boolean>,
    originalChoiceUri: MutableState<String?>,
) {
    if (gifNeedsOptimization) {
        useOptimization.value = true
        originalChoiceUri.value = null
    }
}
