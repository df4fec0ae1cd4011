/*
 * Fills Ktor per-request timeouts, keeping the same eight-second connect limit as the manifest
 * settings.
 */
package com.solletro.android.update

import io.ktor.client.plugins.HttpTimeout

@PublishedApi
internal class RawTextTimeoutConfig(private val timeoutMs: Long) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 8_000
        // The one timeoutMs value limits both the whole request and socket inactivity, so 30_000
        // allows thirty seconds for each.
        config.requestTimeoutMillis = timeoutMs
        config.socketTimeoutMillis = timeoutMs
    }
}
