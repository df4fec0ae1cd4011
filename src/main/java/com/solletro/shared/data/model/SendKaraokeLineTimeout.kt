/*
 * Ktor timeouts for sending a karaoke line: 2.5 s to connect, 4 s per request, socket left unset.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val SendKaraokeLineTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 2_500
    requestTimeoutMillis = 4_000
}
