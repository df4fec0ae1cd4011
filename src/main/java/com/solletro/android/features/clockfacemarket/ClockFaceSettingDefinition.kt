/*
 * Serializable description of one clock face setting, whose default stays a raw JsonElement, so it
 * can hold any JSON value.
 */
package com.solletro.android.features.clockfacemarket

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class ClockFaceSettingDefinition(
    val type: String = "string",
    val default: JsonElement = JsonPrimitive(""),
    val label: String = "",
)
