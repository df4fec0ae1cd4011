package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

/**
 * Per-device settings.
 *
 * @property defaultFace     Clock face index.
 * @property animationType   Animation id.
 * @property is24HourFormat  true = 24-hour, false = 12-hour.
 * @property mode_weather    Whether the weather display mode is enabled.
 * @property mode_gif        Whether the GIF display mode is enabled.
 * @property mode_qr         Whether the QR display mode is enabled.
 * @property activePlugins   List of active plugin IDs on this device.
 */
@Serializable
data class DeviceSettings(
    val defaultFace: Int,
    val animationType: Int,
    val is24HourFormat: Boolean,
    val mode_weather: Boolean,
    val mode_currency: Boolean = false,
    val mode_news: Boolean = false,
    val mode_gif: Boolean,
    val mode_qr: Boolean = true,
    val iftarImsak: Boolean = false,
    val prayer_on_home: Boolean = false,
    val prayerCity: String = "",
    val colors: Map<String, String> = emptyMap(),
    val routineEnabled: Boolean = false,
    val routineMode: String = "fast",
    val routineShuffle: Boolean = false,
    val routineRandomClockFaces: Boolean = false,
    val routineShowNotifications: Boolean = true,
    val routineClockFaces: List<Int> = emptyList(),
    val routineBaseTime: Int = 5,
    val routineScreens: List<String> = emptyList(),
    val availableRoutineScreens: List<String> = emptyList(),
    val activePlugins: List<String> = emptyList(),
    val contentOrder: List<String> = emptyList(),
    val hourglass_theme: Int = 0,
)
