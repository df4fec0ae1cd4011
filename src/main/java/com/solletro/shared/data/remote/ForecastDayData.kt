/*
 * Serializable forecast day whose fields all have defaults, so absent keys decode as empty or
 * zero.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ForecastDayData(
    val label: String = "",
    val minTemp: Int = 0,
    val maxTemp: Int = 0,
    val weatherId: Int = 0
)
