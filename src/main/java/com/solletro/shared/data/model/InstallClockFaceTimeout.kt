package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout

/** Timeouts de installClockFace. */
internal val InstallClockFaceTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration.() -> Unit = {
    connectTimeoutMillis = 5_000
    requestTimeoutMillis = 15_000
    socketTimeoutMillis = 15_000
}
