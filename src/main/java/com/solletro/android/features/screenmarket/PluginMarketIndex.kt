/*
 * Serializable plugin market index.
 */
package com.solletro.android.features.screenmarket

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a decoded payload may omit any of them.
 */
@Serializable
data class PluginMarketIndex(
    val schema_version: Int = 1,
    val updated_at: String = "",
    val plugins: List<PluginMarketItem> = emptyList()
)
