/*
 * Holds a GIF status report decoded from JSON with kotlinx.serialization, where @SerialName maps
 * each snake_case key to a camelCase property.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key yields false, 0, an empty string or "none" for
 * state instead of failing the decode. Whether unexpected keys are accepted depends on the Json
 * instance the caller decodes with.
 */
@Serializable
data class GifStatusResponse(
    val ok: Boolean = false,
    @SerialName("has_gif") val hasGif: Boolean = false,
    @SerialName("gif_size") val gifSize: Int = 0,
    @SerialName("free_heap") val freeHeap: Int = 0,
    @SerialName("largest_free_block") val largestFreeBlock: Int = 0,
    @SerialName("gif_failed") val gifFailed: Boolean = false,
    @SerialName("fail_count") val failCount: Int = 0,
    @SerialName("last_error") val lastError: String = "",
    @SerialName("last_upload_error") val lastUploadError: String = "",
    val state: String = "none",
    @SerialName("upload_ok") val uploadOk: Boolean = false,
    @SerialName("file_valid") val fileValid: Boolean = false,
    @SerialName("gif_open_ok") val gifOpenOk: Boolean = false,
    @SerialName("gif_playing") val gifPlaying: Boolean = false,
    @SerialName("playback_verified") val playbackVerified: Boolean = false,
    @SerialName("heap_before_open") val heapBeforeOpen: Int = 0,
    @SerialName("heap_after_open") val heapAfterOpen: Int = 0,
    @SerialName("gif_canvas_w") val gifCanvasW: Int = 0,
    @SerialName("gif_canvas_h") val gifCanvasH: Int = 0,
    @SerialName("gif_open_blocked_by_heap") val gifOpenBlockedByHeap: Boolean = false,
)
