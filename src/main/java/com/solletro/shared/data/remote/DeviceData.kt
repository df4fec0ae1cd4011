/*
 * Serializable snapshot of free memory and uptime; decoding needs both fields.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceData(
    val freeMemory: Int,
    val uptime: Long,
)
