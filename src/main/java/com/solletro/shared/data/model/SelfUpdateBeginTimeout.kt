package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de postSelfUpdateBegin. */
internal val SelfUpdateBeginTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 8_000
    requestTimeoutMillis = 25_000
    socketTimeoutMillis = 25_000
}
