/*
 * Serializable pairing payload; code has no default, so decoding fails without it.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequest(
    val code: String
)
