package com.solletro.android.settings

import kotlinx.serialization.Serializable

/**
 * The device firmware manifest on the update server. Every field has a default, so JSON missing
 * any key still decodes; snake_case names match the keys. firmware_path is the image's path on the
 * server, relative to the manifest's repository.
 */
@Serializable
data class GitLabFirmwareManifest(
    val project: String = "",
    val version: String = "",
    val build: Int = 0,
    val min_android_version_code: Int = 0,
    val firmware_filename: String = "",
    val firmware_path: String = "",
    val firmware_size_bytes: Long = 0L,
    val release_notes: String = "",
)
