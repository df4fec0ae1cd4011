/*
 * Ktor timeouts for saving plugin settings: 8 s to connect, 15 s socket and request limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val SavePluginSettingsTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 8_000
    socketTimeoutMillis = 15_000
    requestTimeoutMillis = 15_000
}
