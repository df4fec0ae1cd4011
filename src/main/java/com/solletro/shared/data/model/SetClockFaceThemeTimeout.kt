/*
 * Sets a 3-second connect limit and a 6-second whole-request limit; the socket idle timeout is not
 * set here.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

internal object SetClockFaceThemeTimeout : Function1<HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 3_000
        timeout.requestTimeoutMillis = 6_000
    }
}
