/*
 * Describes a screen plugin as a kotlinx-serializable record, whose defaults let JSON that lacks
 * the optional fields still decode.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only displayMode and remoteControl map to snake_case JSON keys; every other property uses its
 * Kotlin name as the key.
 */
@Serializable
data class ScreenPlugin(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val author: String,
    val isActive: Boolean = false,
    val hasPreview: Boolean = false,
    val hasSchema: Boolean = false,
    val settings: Map<String, String> = emptyMap(),
    @SerialName("display_mode") val displayMode: String = "content_only",
    @SerialName("remote_control") val remoteControl: ScreenPluginRemoteControl? = null
)
