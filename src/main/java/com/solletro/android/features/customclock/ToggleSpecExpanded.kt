package com.solletro.android.features.customclock

import androidx.compose.runtime.MutableState

// Flips whether the spec JSON section is shown.
internal fun ToggleSpecExpanded(specExpanded: MutableState<Boolean>): () -> Unit = {
    specExpanded.value = !specExpanded.value
}
