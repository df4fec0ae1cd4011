/*
 * Holds one clock face market entry as an immutable serializable value: its identity,
 * compatibility bounds, file paths, preview media, requirements, settings schema and package
 * checksum.
 */
package com.solletro.android.features.clockfacemarket

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so kotlinx.serialization needs just those two keys and fills
 * every other absent one from its default. No SerialName is given, so the snake_case property
 * names are the keys as written. max_firmware_build is the one nullable field.
 */
@Serializable
data class ClockFaceMarketItem(
    val id: String,
    val name: String,
    val description: String = "",
    val version: String = "",
    val author: String = "",
    val tags: List<String> = emptyList(),
    val category: String = "other",
    val target_resolution: String = "240x240",
    val min_firmware_build: Int = 0,
    val max_firmware_build: Int? = null,
    val min_android_version_code: Int = 0,
    val manifest_path: String = "",
    val package_path: String = "",
    val clockface_path: String = "",
    val preview_path: String = "",
    val preview_image: String = "",
    val preview_gif: String = "",
    val assets: List<String> = emptyList(),
    val requires: ClockFaceRequirements = ClockFaceRequirements(),
    val settings_schema: Map<String, ClockFaceSettingDefinition> = emptyMap(),
    val package_size_bytes: Long = 0,
    val package_sha256: String = ""
)
