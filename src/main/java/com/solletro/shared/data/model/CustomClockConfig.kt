/*
 * A serializable custom clock: its id and name, background color and pattern settings, and a list
 * of elements.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted background fields and elements take the defaults declared below.
 */
@Serializable
data class CustomClockConfig(
    val id: String,
    val name: String,
    val bgColor: String = "#000000",
    val bgPattern: String = "SOLID",
    val bgPatternColor: String = "#333333",
    val elements: List<CustomClockElement> = emptyList()
)
