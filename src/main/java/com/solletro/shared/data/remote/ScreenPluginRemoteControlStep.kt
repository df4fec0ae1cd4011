/*
 * One step of a tap cycle, serialized with a single label field.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ScreenPluginRemoteControlStep(
    val label: String = "",
)
