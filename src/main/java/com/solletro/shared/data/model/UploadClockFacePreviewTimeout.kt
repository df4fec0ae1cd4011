/*
 * Allows 10 seconds to connect and 30 seconds both for the whole request and for idle gaps between
 * data packets.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object UploadClockFacePreviewTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 10_000
        timeout.requestTimeoutMillis = 30_000
        timeout.socketTimeoutMillis = 30_000
    }
}
