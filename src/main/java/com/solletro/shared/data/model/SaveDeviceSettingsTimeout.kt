/*
 * Ktor timeouts for saving device settings: 2 s to connect, 3 s socket and request limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val SaveDeviceSettingsTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 2_000
    socketTimeoutMillis = 3_000
    requestTimeoutMillis = 3_000
}
