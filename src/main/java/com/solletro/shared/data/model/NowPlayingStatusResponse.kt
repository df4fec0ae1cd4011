/*
 * Holds a now-playing status payload decoded with kotlinx.serialization, covering the track text,
 * playback position and duration, the source, display settings and artwork state.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that lacks any key still decodes, with missing fields
 * left as empty strings, zero or false; ok is false unless the payload sets it. The SerialName
 * annotations map the snake_case JSON keys to these property names.
 */
@Serializable
data class NowPlayingStatusResponse(
    val ok: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    @SerialName("source_id") val sourceId: String = "",
    @SerialName("source_name") val sourceName: String = "",
    @SerialName("updated_ms") val updatedMs: Long = 0L,
    @SerialName("position_ms") val positionMs: Long = 0L,
    @SerialName("duration_ms") val durationMs: Long = 0L,
    @SerialName("is_playing") val isPlaying: Boolean = false,
    @SerialName("preferred_source") val preferredSource: String = "",
    @SerialName("preferred_source_type") val preferredSourceType: String = "",
    @SerialName("active_source_id") val activeSourceId: String = "",
    @SerialName("media_disp_mode") val mediaDispMode: Int = 0,
    @SerialName("media_screen_style") val mediaScreenStyle: Int = 0,
    val style: Int = 0,
    val karaoke: Boolean = false,
    @SerialName("has_artwork") val hasArtwork: Boolean = false,
    @SerialName("artwork_ready") val artworkReady: Boolean = false,
    @SerialName("artwork_media_key") val artworkMediaKey: String = "",
    @SerialName("last_update_ms_ago") val lastUpdateMsAgo: Long = 0L,
    @SerialName("last_block_reason") val lastBlockReason: String = "",
    @SerialName("art_url") val artUrl: String = "",
)
