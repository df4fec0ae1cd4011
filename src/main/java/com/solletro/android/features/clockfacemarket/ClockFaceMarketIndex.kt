/*
 * Decoded catalogue index; any field missing from the JSON takes the default shown.
 */
package com.solletro.android.features.clockfacemarket

import kotlinx.serialization.Serializable

@Serializable
data class ClockFaceMarketIndex(
    val schema_version: Int = 2,
    val updated_at: String = "",
    val clock_faces: List<ClockFaceMarketItem> = emptyList(),
)
