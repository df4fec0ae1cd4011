package com.solletro.shared.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote control behaviour for a screen plugin, described as a cycle of tap steps.
 */
@Serializable
data class ScreenPluginRemoteControl(
    @SerialName("tap_cycle")
    val tapCycle: List<ScreenPluginRemoteControlStep> = emptyList(),
)
