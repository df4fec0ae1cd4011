package com.solletro.android.features

/**
 * Defaults: no mode or plugin, display mode 0, GIF playing, pomodoro IDLE.
 */
private data class RemoteRuntimeState(
    val currentMode: String? = null,
    val currentPluginId: String? = null,
    val weatherDisplayMode: Int = 0,
    val gifPlaying: Boolean = true,
    val pomodoroState: String = "IDLE"
)
