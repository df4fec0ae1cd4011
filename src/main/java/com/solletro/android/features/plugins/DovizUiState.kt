/*
 * Immutable screen state holding the pairs, loading and sending flags, last-updated text, a
 * frequency setting and an optional error; the defaults describe an idle, manually refreshed
 * state.
 */
package com.solletro.android.features.plugins

data class DovizUiState(
    val pairs:             List<DovizPair>  = defaultPairs,
    val isLoading:         Boolean          = false,
    val lastUpdated:       String           = "",
    val guncellemeFrekansi: UpdateFrequency = UpdateFrequency.MANUAL,
    val error:             String?          = null,
    val isSending:         Boolean          = false,
    val sendSuccess:       Boolean          = false
)
