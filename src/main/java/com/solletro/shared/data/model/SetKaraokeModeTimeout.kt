/*
 * Gives the request 4 seconds to connect and 6 seconds to finish; socket idle time is not
 * configured.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetKaraokeModeTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 4_000
        timeout.requestTimeoutMillis = 6_000
    }
}
