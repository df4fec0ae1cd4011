package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

/**
 * Response holding the list of screen plugins.
 */
@Serializable
data class ScreenPluginsResponse(
    val plugins: List<ScreenPlugin> = emptyList(),
)
