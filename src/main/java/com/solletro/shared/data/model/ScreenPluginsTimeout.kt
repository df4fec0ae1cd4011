package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de getScreenPlugins. */
internal val ScreenPluginsTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 8_000
    requestTimeoutMillis = 15_000
    socketTimeoutMillis = 15_000
}
