/*
 * Ktor timeouts for resetting colors: 4 s to connect, 6 s socket and request limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val ResetColorsTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 4_000
    socketTimeoutMillis = 6_000
    requestTimeoutMillis = 6_000
}
