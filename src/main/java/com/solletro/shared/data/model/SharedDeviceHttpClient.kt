package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okhttp3.ConnectionPool
import java.util.concurrent.TimeUnit

/**
 * The one HttpClient every device call shares: OkHttp with a small connection pool, per-request
 * timeouts (HttpTimeout) and JSON bodies that may carry keys the models do not declare.
 */
fun createSharedPooledDeviceHttpClient(): HttpClient = HttpClient(OkHttp) {
    engine {
        config {
            connectionPool(ConnectionPool(4, 30, TimeUnit.SECONDS))
        }
    }
    install(HttpTimeout) {
        connectTimeoutMillis = 10_000
        requestTimeoutMillis = 30_000
        socketTimeoutMillis = 30_000
    }
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
}
