/*
 * Serializable log record whose empty-string and zero defaults let missing JSON fields still
 * decode.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NowPlayingLogEntry(
    val sid: String = "",
    val action: String = "",
    val title: String = "",
    val result: String = "",
    val ago: Int = 0
)
