/*
 * Immutable snapshot of the clock face market screen: catalogue items with their previews and
 * feature flags, plus what is installed, downloaded and active.
 */
package com.solletro.android.features.clockfacemarket

import com.solletro.shared.data.model.InstalledClockFace

/**
 * Every field has a default, so ClockFaceMarketUiState() with no arguments gives an empty,
 * not-loading state whose nullable Strings are all null.
 */
data class ClockFaceMarketUiState(
    val isLoading: Boolean = false,
    val items: List<ClockFaceMarketItem> = emptyList(),
    // Preview image bytes per face.
    val previews: Map<String, ByteArray> = emptyMap(),
    // Feature flags per face.
    val features: Map<String, ClockFaceFeatures> = emptyMap(),
    val installedClockFaces: List<InstalledClockFace> = emptyList(),
    val downloadedClockFaceIds: Set<String> = emptySet(),
    val installedFirmwareBuild: Int = 0,
    // Settings per clock, as key/value pairs.
    val clockSettings: Map<String, Map<String, String>> = emptyMap(),
    val activeClockId: String? = null,
    val downloadingClockId: String? = null,
    val error: String? = null,
    val installMessage: String? = null,
)
