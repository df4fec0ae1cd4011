/*
 * Sets connecting to 4 seconds and the whole request to 6 seconds, without a socket timeout.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetMediaDisplayModeTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 4_000
        timeout.requestTimeoutMillis = 6_000
    }
}
