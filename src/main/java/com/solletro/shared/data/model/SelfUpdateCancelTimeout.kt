package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de postSelfUpdateCancel. */
internal val SelfUpdateCancelTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 3_000
    requestTimeoutMillis = 5_000
    socketTimeoutMillis = 5_000
}
