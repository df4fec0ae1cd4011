package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceStats
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay

internal class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    /**
     * Poll the device's media status until it reports a stored image, optionally
     * matching the expected size.
     */
    private suspend fun waitForImageUploadConfirmation(
        expectedSizeBytes: Int? = null,
        maxChecks: Int = 10,
        delayMs: Long = 500L
        ): Boolean {
        repeat(maxChecks) {
            try {
                val response = client.get("$baseUrl/api/media_status") {
                    timeout { requestTimeoutMillis = statusTimeout }
                    header(HttpHeaders.Connection, "close")
                }
                val status = response.body<MediaStatusApiResponse>()
                if (status.ok && status.hasImage) {
                    // A null or non-positive expected size means any stored image confirms the
                    // upload, so the size check is skipped.
                    if (expectedSizeBytes == null || expectedSizeBytes <= 0) {
                        return true
                    }
                    if (status.imageSize == expectedSizeBytes) {
                        return true
                    }
                }
            } catch (_: Exception) {
                // Ignore transient polling errors and keep retrying.
            }
            // Runs after errors and after a mismatched size too, so the defaults wait up to 10 ×
            // 500 ms = 5 s plus request time before returning false.
            delay(delayMs)
        }
        return false
    }

    override suspend fun checkConnection(ip: String): Boolean {
        // Any letter marks the address as a hostname, which gets the isMdns timeouts.
        val isMdns = ip.any { it.isLetter() }
        try {
            val response = client.get("http://$ip/api/ping") {
                timeout { requestTimeoutMillis = pingTimeout(isMdns) }
                header(HttpHeaders.Connection, "close") // Fresh connection each time
            }
            if (response.status.isSuccess()) return true
        } catch (_: Exception) {
            // Fall through to the /api/stats check.
        }

        // Reached when ping throws or returns a non-success status; a device answering stats still
        // counts as connected.
        return try {
            val response = client.get("http://$ip/api/stats") {
                timeout { requestTimeoutMillis = statsTimeout(isMdns) }
                header(HttpHeaders.Connection, "close") // Fresh connection each time
            }
            response.status.isSuccess()
        } catch (_: Exception) {
            false
        }
    }

    // Heartbeat stats: a short retried request, then a single fallback request.
    override suspend fun getHeartbeatStats(): DeviceStats {
        return try {
            withRetry(maxRetries = 1, initialDelayMs = 150L) {
                val response = client.get("$baseUrl/api/stats") {
                    timeout { requestTimeoutMillis = 800L } // Heartbeat timeout
                }
                response.body<DeviceStats>()
            }
        } catch (_: Exception) {
            // Exceptions from this last attempt are not caught and reach the caller.
            val response = withRetry(maxRetries = 0) {
                client.get("$baseUrl/api/stats") {
                    timeout { requestTimeoutMillis = statsTimeout(false) } // Individual timeout (isMdns=false)
                }
            }
            response.body()
        }
    }

}
