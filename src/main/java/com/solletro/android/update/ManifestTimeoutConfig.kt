/*
 * Sets fixed Ktor per-request timeouts in milliseconds: eight seconds to connect, and fifteen
 * seconds for the whole request and for socket inactivity.
 */
package com.solletro.android.update

import io.ktor.client.plugins.HttpTimeout

@PublishedApi
internal object ManifestTimeoutConfig : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 8_000
        config.requestTimeoutMillis = 15_000
        config.socketTimeoutMillis = 15_000
    }
}
