/*
 * Ktor timeouts for sending a notification: 5 s to connect, 10 s per request, socket left unset.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

internal val SendNotificationTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 5_000
    requestTimeoutMillis = 10_000
}
