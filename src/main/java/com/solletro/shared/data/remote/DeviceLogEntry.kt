/*
 * Serializable log record; any missing key decodes to its default: ts 0, lvl INFO, empty msg.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceLogEntry(
    val ts: Long = 0,
    val lvl: String = "INFO",
    val msg: String = "",
)
