/*
 * Describes one downloaded clock face entry as it is decoded from a JSON API response.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key falls back to its default.
 */
@Serializable
data class DownloadedClockFaceApiItem(
    val id: String,
    val name: String = "",
    val version: String = "",
    val author: String = "",
    val source: String = "downloaded",
    @SerialName("has_preview")
    val hasPreview: Boolean = false,
)
