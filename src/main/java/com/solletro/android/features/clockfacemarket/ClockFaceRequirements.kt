/*
 * Serializable record of a clock face's needs; keys missing from the input decode as schema 1 with
 * every feature flag false.
 */
package com.solletro.android.features.clockfacemarket

import kotlinx.serialization.Serializable

@Serializable
data class ClockFaceRequirements(
    val custom_clock_schema: Int = 1,
    val supports_animation: Boolean = false,
    val supports_weather: Boolean = false,
    val supports_complications: Boolean = false,
)
