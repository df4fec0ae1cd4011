/*
 * Allows 4 seconds to connect and 6 seconds for the full request, leaving the socket timeout
 * untouched.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetHourglassThemeTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 4_000
        timeout.requestTimeoutMillis = 6_000
    }
}
