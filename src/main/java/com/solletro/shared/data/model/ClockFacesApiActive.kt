/*
 * Serializable source and id pair; missing fields decode to their defaults.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClockFacesApiActive(
    val source: String = "default",
    val id: String = "default_1",
)
