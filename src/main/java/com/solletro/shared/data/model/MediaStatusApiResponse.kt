package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal to the device API; absent JSON fields decode as false or zero.
 */
@Serializable
internal data class MediaStatusApiResponse(
    val ok: Boolean = false,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_size") val imageSize: Int = 0
)
