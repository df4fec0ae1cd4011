package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts du fallback de getScreenshot. */
internal val ScreenshotFallbackTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 5_000
    requestTimeoutMillis = 20_000
    socketTimeoutMillis = 20_000
}
