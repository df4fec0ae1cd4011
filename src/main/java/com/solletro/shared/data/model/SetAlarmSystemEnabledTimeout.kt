/*
 * Gives one request a 2-second connect limit and 3-second limits on both the whole request and
 * idle socket time.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetAlarmSystemEnabledTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 2_000
        timeout.requestTimeoutMillis = 3_000
        timeout.socketTimeoutMillis = 3_000
    }
}
