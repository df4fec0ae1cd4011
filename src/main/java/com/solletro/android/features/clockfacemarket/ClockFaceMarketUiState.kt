package com.solletro.android.features.clockfacemarket

import com.solletro.shared.data.model.InstalledClockFace

/**
 * ByteArray values compare by reference, so equality notices a preview change only when a new
 * array is stored. Defaults describe an idle, empty screen.
 */
data class ClockFaceMarketUiState(
    val isLoading: Boolean = false,
    val items: List<ClockFaceMarketItem> = emptyList(),
    // Preview image bytes per face.
    val previewBytes: Map<String, ByteArray> = emptyMap(),
    // Feature flags per face.
    val faceFeatures: Map<String, ClockFaceFeatures> = emptyMap(),
    val installedClockFaces: List<InstalledClockFace> = emptyList(),
    val installedIds: Set<String> = emptySet(),
    val deviceFirmwareBuild: Int = 0,
    // Settings per clock, as key/value pairs.
    val clockSettings: Map<String, Map<String, String>> = emptyMap(),
    val activeId: String? = null,
    val installingId: String? = null,
    val error: String? = null,
    val successMessage: String? = null,
)
