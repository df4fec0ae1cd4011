/*
 * Sets a 4-second connect timeout and a 6-second request timeout; the socket timeout stays
 * unassigned here.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetPrayerOnHomeTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 4_000
        timeout.requestTimeoutMillis = 6_000
    }
}
