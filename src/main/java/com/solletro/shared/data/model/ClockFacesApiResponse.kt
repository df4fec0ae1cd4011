/*
 * Serializable response: ok flag, two counts, nested active record and downloaded items.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys; any missing key falls back to its default.
 */
@Serializable
data class ClockFacesApiResponse(
    val ok: Boolean = false,
    @SerialName("default_count") val defaultCount: Int = 10,
    @SerialName("downloaded_limit") val downloadedLimit: Int = 10,
    val active: ClockFacesApiActive = ClockFacesApiActive(),
    val downloaded: List<DownloadedClockFaceApiItem> = emptyList(),
)
