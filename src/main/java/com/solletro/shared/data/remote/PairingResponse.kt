/*
 * Models a pairing reply decoded by kotlinx.serialization, in which only status must be present.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent token, message or device_id keys decode as null; device_id maps to deviceId.
 */
@Serializable
data class PairingResponse(
    val status: String,
    val token: String? = null,
    val message: String? = null,
    @SerialName("device_id") val deviceId: String? = null
)
