/*
 * Ktor timeouts for finishing a self-update: 8 s to connect, 60 s socket and request limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val PostSelfUpdateFinishTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 8_000
    socketTimeoutMillis = 60_000
    requestTimeoutMillis = 60_000
}
