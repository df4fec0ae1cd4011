/*
 * Allows 3 seconds to connect and 5 seconds for the entire request; the socket timeout is not set.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetMediaSourceTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 3_000
        timeout.requestTimeoutMillis = 5_000
    }
}
