/*
 * Serializable wrapper pairing a global systemEnabled flag with the list of alarms.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlarmsResponse(
    val systemEnabled: Boolean,
    val alarms: List<Alarm>
)
