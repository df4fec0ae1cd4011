/*
 * Limits a single request to 4 seconds to connect, then 6 seconds for the whole request and for
 * any idle gap between data packets.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SendRemoteControlCommandTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 4_000
        timeout.requestTimeoutMillis = 6_000
        timeout.socketTimeoutMillis = 6_000
    }
}
