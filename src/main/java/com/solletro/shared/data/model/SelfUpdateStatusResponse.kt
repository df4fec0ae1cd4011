/*
 * Holds a self-update status reply decoded by kotlinx.serialization; each property name is used
 * verbatim as its key, so the snake_case names must match the incoming fields.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing a key still decodes: numbers become zero, flags
 * false, texts empty, recommended_action "idle" and error null.
 */
@Serializable
data class SelfUpdateStatusResponse(
    val ok: Boolean = false,
    val active: Boolean = false,
    val mode: String = "",
    val state: String = "",
    val running_partition: String = "",
    val temporary_table: Boolean = false,
    val normal_table: Boolean = false,
    val written: Long = 0,
    val expected_size: Long = 0,
    val sha256: String = "",
    val firmware_version: String = "",
    val firmware_build: Int = 0,
    val complete: Boolean = false,
    val last_update_ok: Boolean = false,
    val last_from_version: String = "",
    val last_from_build: Int = 0,
    val last_to_version: String = "",
    val last_to_build: Int = 0,
    val recoverable: Boolean = false,
    val recommended_action: String = "idle",
    val error: String? = null
)
