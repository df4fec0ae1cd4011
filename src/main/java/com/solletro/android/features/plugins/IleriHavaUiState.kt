/*
 * Keeps an immutable state snapshot, and every update goes through copy().
 */
package com.solletro.android.features.plugins

/**
 * With no arguments, sehir is blank, the coordinates are 0.0/0.0, both forecast lists are empty,
 * there is no error, and secilenGun is 0.
 */
data class IleriHavaUiState(
    val sehir: String = "",
    val sehirArama: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val gunlukTahminler: List<GunlukTahmin> = emptyList(),
    val bugunSaatlik: List<SaatlikTahmin> = emptyList(),
    val isLoading: Boolean = false,
    val isSearching: Boolean = false,
    val error: String? = null,
    val isSending: Boolean = false,
    val sendSuccess: Boolean = false,
    val secilenGun: Int = 0
)
