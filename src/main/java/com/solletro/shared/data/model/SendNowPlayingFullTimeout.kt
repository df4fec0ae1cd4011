/*
 * Ktor timeouts for sending full now-playing data: 3 s to connect, 5 s per request, socket left
 * unset.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val SendNowPlayingFullTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 3_000
    requestTimeoutMillis = 5_000
}
