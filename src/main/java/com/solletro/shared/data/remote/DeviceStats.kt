/*
 * Holds a device status snapshot decoded with kotlinx.serialization, covering heap, uptime, Wi-Fi
 * signal, filesystem use, GIF and upload state, network identity and current mode.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON with missing keys still decodes, but an absent number
 * reads as zero. Only deviceId needs SerialName, because the other property names already match
 * the JSON keys.
 */
@Serializable
data class DeviceStats(
    @SerialName("device_id") val deviceId: String? = null,
    val free_heap: Int = 0,
    val heap_size: Int = 0,
    val min_free_heap: Int = 0,
    val max_alloc_heap: Int = 0,
    val uptime_seconds: Int = 0,
    val uptime_minutes: Int = 0,
    val wifi_rssi: Int = 0,
    val fs_total: Int = 0,
    val fs_used: Int = 0,
    val fs_free: Int = 0,
    val fs_pct: Int = 0,
    val has_gif: Boolean = false,
    val gif_size: Int = 0,
    val uploads_in_progress: Boolean = false,
    val ip: String? = null,
    val ssid: String? = null,
    val current_mode: String? = null,
    val current_plugin_id: String? = null,
    val weather_display_mode: Int = 0,
    val gif_playing: Boolean = false,
    val pomodoro_state: String? = null
)
