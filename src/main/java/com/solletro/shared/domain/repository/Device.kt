package com.solletro.shared.domain.repository

/**
 * Represents a discovered device
 */
data class Device(
    val name: String,
    val ipAddress: String,
    val port: Int,
    val deviceId: String? = null,
    val discoveryMethod: String = "NSD"
)
