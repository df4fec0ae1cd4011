/*
 * Holds one plugin entry of the market index, read with kotlinx.serialization: the property names
 * are the JSON keys, and only id, name and manifest_path must appear in the JSON.
 */
package com.solletro.android.features.screenmarket

import kotlinx.serialization.Serializable

@Serializable
data class PluginMarketItem(
    val id: String,
    val name: String,
    val description: String = "",
    val version: String = "",
    val author: String = "",
    val min_firmware_build: Int = 0,
    val manifest_path: String,
    val schema_path: String? = null,
    val preview_path: String? = null,
    val render_path: String? = null,
    val package_size_bytes: Long = 0L,
    val package_sha256: String? = null,
    val display_mode: String = "screen"
)
