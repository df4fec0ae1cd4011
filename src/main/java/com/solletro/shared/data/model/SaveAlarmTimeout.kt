/*
 * Ktor timeouts for saving an alarm: 2 s to connect, 3 s socket and request limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val SaveAlarmTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 2_000
    socketTimeoutMillis = 3_000
    requestTimeoutMillis = 3_000
}
