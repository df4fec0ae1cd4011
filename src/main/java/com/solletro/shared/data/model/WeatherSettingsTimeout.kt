package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de getWeatherSettings. */
internal val WeatherSettingsTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 4_000
    requestTimeoutMillis = 6_000
    socketTimeoutMillis = 6_000
}
