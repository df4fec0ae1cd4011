/*
 * Holds a pairing code as one string field that kotlinx.serialization can encode and decode.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingResponse(val code: String)
