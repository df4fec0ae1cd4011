/*
 * Wraps HTTP calls to a device at a given IP address: reading data, pairing and reading or saving
 * settings. Each call goes through withRetry, which makes one more attempt after 500 ms when the
 * failure looks like a timeout or connection problem. The token stored by setAuthToken is read by
 * defaultRequest each time a request is built, so it should be set before any call that needs it.
 * Request and response bodies are encoded and decoded with esp32Json.
 */
package com.solletro.shared.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

/**
 * Client for communicating with ESP32 device
 * Uses ktor-client
 */
class ESP32Manager {
    /**
     * While null, requests carry no Authorization header; a new value applies only to requests
     * built after it is set.
     */
    private var authToken: String? = null

    /**
     * A request gives up after 5 s in total or 3 s to connect, raising the timeout exceptions that
     * withRetry catches.
     */
    private val client = HttpClient {
        install(HttpTimeout) {
            requestTimeoutMillis = 5000
            connectTimeoutMillis = 3000
            socketTimeoutMillis = 5000
        }
        install(ContentNegotiation) {
            json(esp32Json)
        }
        defaultRequest {
            authToken?.let { token ->
                headers.append(HttpHeaders.Authorization, "Bearer $token")
            }
            headers.append(HttpHeaders.CacheControl, "max-age=3600")
            headers.append(HttpHeaders.Pragma, "cache")
        }
    }

    fun setAuthToken(token: String?) {
        authToken = token
    }

    suspend fun getDeviceData(ipAddress: String): DeviceData {
        return withRetry {
            // Decoding uses esp32Json; a decoding error whose message has none of the retry
            // keywords is rethrown without a second attempt.
            client.get("http://$ipAddress/data").body()
        }
    }

    suspend fun initiatePairing(ipAddress: String) {
        withRetry {
            // The response is discarded, so only an exception tells the caller that the call
            // failed.
            client.get("http://$ipAddress/initiate_pairing")
        }
    }

    suspend fun pairWithCode(ipAddress: String, code: String): PairingResponse {
        return withRetry {
            client.post("http://$ipAddress/pair") {
                contentType(ContentType.Application.Json)
                setBody(PairingRequest(code = code))
            }.body()
        }
    }

    suspend fun getSettings(ipAddress: String): DeviceSettings {
        return withRetry {
            client.get("http://$ipAddress/api/settings").body()
        }
    }

    suspend fun saveSettings(ipAddress: String, settings: DeviceSettings?) {
        withRetry {
            client.post("http://$ipAddress/save_settings") {
                contentType(ContentType.Application.Json)
                setBody(settings)
            }
        }
    }
}

// Retries the block on timeouts and connection-related failures; any other exception is rethrown at once
internal suspend fun <T> withRetry(
    maxRetries: Int = 1,
    initialDelayMs: Long = 500,
    block: suspend () -> T
): T {
    var lastException: Exception? = null
    // With the defaults the block runs at most twice: fail, wait 500 ms, try again; the wait does
    // not grow between attempts.
    repeat(maxRetries + 1) { attempt ->
        try {
            return block()
        } catch (e: SocketTimeoutException) {
            lastException = e
        } catch (e: HttpRequestTimeoutException) {
            lastException = e
        } catch (e: Exception) {
            when {
                // Matching is by message text, so a message such as "Connection refused" is
                // retried.
                e.message?.contains("connect", ignoreCase = true) == true ||
                e.message?.contains("timeout", ignoreCase = true) == true ||
                e.message?.contains("refused", ignoreCase = true) == true ||
                e.message?.contains("reset", ignoreCase = true) == true -> {
                    lastException = e
                }
                else -> throw e
            }
        }

        // Skipping the wait after the last attempt lets the final failure reach the caller at
        // once.
        if (attempt < maxRetries) {
            delay(initialDelayMs)
        }
    }
    throw lastException!!
}

// The device sends more keys than the models declare; those are ignored.
internal val esp32Json = Json {
    ignoreUnknownKeys = true
    // Lenient parsing also accepts looser input, such as unquoted string values.
    isLenient = true
}
