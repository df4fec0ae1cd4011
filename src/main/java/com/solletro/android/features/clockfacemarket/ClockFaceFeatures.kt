package com.solletro.android.features.clockfacemarket

/** Per-face support flags. */
data class ClockFaceFeatures(
    val showsSeconds: Boolean = false,
    val showsDay: Boolean = false,
    val showsWeather: Boolean = false,
)
