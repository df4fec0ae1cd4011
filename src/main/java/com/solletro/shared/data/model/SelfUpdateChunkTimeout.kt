package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de postSelfUpdateChunk. */
internal val SelfUpdateChunkTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 8_000
    requestTimeoutMillis = 30_000
    socketTimeoutMillis = 30_000
}
