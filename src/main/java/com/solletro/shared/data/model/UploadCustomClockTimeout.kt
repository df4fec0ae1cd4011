/*
 * Allows 5 seconds to connect and 15 seconds for the whole request; no socket idle limit is set.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object UploadCustomClockTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 5_000
        timeout.requestTimeoutMillis = 15_000
    }
}
