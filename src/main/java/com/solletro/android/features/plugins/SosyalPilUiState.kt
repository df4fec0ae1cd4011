package com.solletro.android.features.plugins

/**
 * Immutable state whose defaults mean loading is in progress, level 50, decay off at rate 5, and
 * no error.
 */
data class SosyalPilUiState(
    val level: Int = 50,
    val note: String = "",
    val decayEnabled: Boolean = false,
    val decayRate: Int = 5,
    val isInstalled: Boolean = false,
    val isActive: Boolean = false,
    val isLoading: Boolean = true,
    val isSending: Boolean = false,
    val sendSuccess: Boolean = false,
    val error: String? = null
)
