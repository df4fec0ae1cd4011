/*
 * Ktor timeouts for recovering a self-update: 4 s to connect, 8 s socket and request limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val RecoverSelfUpdateTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 4_000
    socketTimeoutMillis = 8_000
    requestTimeoutMillis = 8_000
}
