package com.solletro.android.features

/**
 * Private at top level, so it is visible only inside this file.
 */
private data class WeatherLocationOption(val displayName: String, val query: String)
