/*
 * Serializable hourly slot of time text, temperature and weather id, each defaulting when absent.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HourlySlotData(
    val timeStr: String = "",
    val temp: Int = 0,
    val weatherId: Int = 0
)
