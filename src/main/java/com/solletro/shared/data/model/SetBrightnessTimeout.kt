/*
 * Caps one request at 2 seconds to connect and 3 seconds both overall and between data packets.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetBrightnessTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 2_000
        timeout.requestTimeoutMillis = 3_000
        timeout.socketTimeoutMillis = 3_000
    }
}
