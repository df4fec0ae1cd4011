/*
 * Models a device's info reply decoded by kotlinx.serialization, with @SerialName mapping the
 * snake_case JSON keys onto camelCase properties.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply that leaves out a key still decodes. The two byte-swap
 * flags default to true, while the other Boolean defaults to false.
 */
@Serializable
data class DeviceInfoResponse(
    val version: String = "",
    val build: Int = 0,
    @SerialName("free_heap") val freeHeap: Int = 0,
    @SerialName("uptime_ms") val uptimeMs: Long = 0,
    @SerialName("image_format") val imageFormat: String = "",
    @SerialName("gif_failed") val gifFailed: Boolean = false,
    @SerialName("gif_last_error") val gifLastError: String = "",
    @SerialName("now_playing_title") val nowPlayingTitle: String = "",
    @SerialName("now_playing_artist") val nowPlayingArtist: String = "",
    @SerialName("raw565_swap_bytes") val raw565SwapBytes: Boolean = true,
    @SerialName("jpeg_swap_bytes") val jpegSwapBytes: Boolean = true,
)
