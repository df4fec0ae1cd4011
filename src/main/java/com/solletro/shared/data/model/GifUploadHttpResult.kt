/*
 * Holds a JSON upload response, mapping the snake_case keys upload_ok and file_valid to camelCase
 * properties.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false or empty.
 */
@Serializable
data class GifUploadHttpResult(
    val ok: Boolean = false,
    @SerialName("upload_ok")
    val uploadOk: Boolean = false,
    @SerialName("file_valid")
    val fileValid: Boolean = false,
    val message: String = "",
    val error: String = "",
)
