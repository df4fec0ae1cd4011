/*
 * Applies a 4-second connect limit and a 6-second request limit; no socket timeout is assigned.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetJpegSwapBytesTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 4_000
        timeout.requestTimeoutMillis = 6_000
    }
}
