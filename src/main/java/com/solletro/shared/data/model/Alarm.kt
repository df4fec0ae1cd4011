/*
 * Serializable alarm record; animationId, displayDurationSec and id take their defaults when
 * missing from decoded input.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Alarm(
    val enabled: Boolean,
    val hour: Int,
    val minute: Int,
    val label: String,
    val repeatMask: Int,
    val animationId: Int = 0,
    val displayDurationSec: Int = 30,
    val id: Int = -1
)
