/*
 * Bundles weather display preferences with a snapshot of current conditions and forecast lists
 * into one serializable value.
 */
package com.solletro.shared.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding,
 * and any absent field takes the default shown here.
 */
@Serializable
data class WeatherSettings(
    val weatherCity: String = "Istanbul",
    val weather_unit: Int = 0,
    val weather_show_humidity: Boolean = true,
    val weather_show_wind: Boolean = true,
    val weather_show_feels_like: Boolean = true,
    val mode_weather: Boolean = false,
    val weather_display_mode: Int = 0,
    val weather_theme: Int = 0,
    val currentTemp: Int = 0,
    val currentDesc: String = "",
    val currentHumidity: Int = 0,
    val currentWindSpeed: Float = 0f,
    val currentFeelsLike: Int = 0,
    val forecastDays: List<ForecastDayData> = emptyList(),
    val hourlySlots: List<HourlySlotData> = emptyList()
)
