/*
 * Shared Ktor HTTP client on the OkHttp engine, with fixed timeouts for outgoing requests.
 */
package com.solletro.android.features.plugins

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

internal val lyricsClient = HttpClient(OkHttp) {
    install(HttpTimeout) {
        // Connecting may take 7 s; a whole request or an idle socket fails after 10 s.
        connectTimeoutMillis = 7_000
        requestTimeoutMillis = 10_000
        socketTimeoutMillis  = 10_000
    }
}
