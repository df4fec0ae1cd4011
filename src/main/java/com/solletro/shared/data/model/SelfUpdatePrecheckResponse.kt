/*
 * Holds the reply to a self-update precheck as a kotlinx.serialization data class, whose property
 * names double as the serialized keys.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from decoded input take these values;
 * will_erase_media and requires_sha256 default to true, and reason is the only nullable property.
 */
@Serializable
data class SelfUpdatePrecheckResponse(
    val ok: Boolean = false,
    val mode: String = "",
    val state: String = "",
    val running_partition: String = "",
    val updater_found: Boolean = false,
    val updater_valid: Boolean = false,
    val updater_repairing: Boolean = false,
    val updater_addr: Long = 0,
    val updater_size: Long = 0,
    val stage_addr: Long = 0,
    val stage_size: Long = 0,
    val app0_addr: Long = 0,
    val app0_size: Long = 0,
    val flash_size: Long = 0,
    val free_heap: Long = 0,
    val will_erase_media: Boolean = true,
    val requires_sha256: Boolean = true,
    val firmware_version: String = "",
    val firmware_build: Int = 0,
    val marker: String = "",
    val reason: String? = null
)
