package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private, so only this file can use it; absent JSON fields decode as false or zero.
 */
@Serializable
private data class MediaStatusApiResponse(
    val ok: Boolean = false,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_size") val imageSize: Int = 0
)
