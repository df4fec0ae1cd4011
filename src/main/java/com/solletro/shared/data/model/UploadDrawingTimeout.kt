/*
 * Sets 10 seconds to connect, and 30 seconds for the complete request and for any pause between
 * data packets.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object UploadDrawingTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 10_000
        timeout.requestTimeoutMillis = 30_000
        timeout.socketTimeoutMillis = 30_000
    }
}
