package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de la lecture brute de `/get_clock_face_colors`. */
internal val SettingsLegacyRawTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 8_000
    requestTimeoutMillis = 15_000
    socketTimeoutMillis = 15_000
}
