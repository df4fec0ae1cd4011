/*
 * Ktor timeouts for preparing the device for self-update: 3 s to connect, 5 s socket and request
 * limits.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val PrepareDeviceForSelfUpdateTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 3_000
    socketTimeoutMillis = 5_000
    requestTimeoutMillis = 5_000
}
