package com.solletro.android.features

/**
 * Local copy of the device state, used to draw the active badge and next-action labels between
 * stats refreshes. Defaults: no mode or plugin, display mode 0, GIF playing, pomodoro IDLE.
 */
data class RemoteRuntimeState(
    val currentMode: String? = null,
    val currentPluginId: String? = null,
    val weatherDisplayMode: Int = 0,
    val gifPlaying: Boolean = true,
    val pomodoroState: String = "IDLE"
)
