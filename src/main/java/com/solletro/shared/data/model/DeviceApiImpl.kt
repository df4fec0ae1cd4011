package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceStats
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

class DeviceApiImpl(
    private val client: HttpClient
) : DeviceApi {

    private var baseUrl: String = "http://pucks.local"

    private val nowPlayingMutex = Mutex()

    private fun hasConfirmedGifUpload(stats: DeviceStats, expectedSizeBytes: Int? = null): Boolean {
        // With a known positive size, only has_gif plus an exact byte match counts. Without one,
        // any sign of a GIF is enough.
        return if (expectedSizeBytes != null && expectedSizeBytes > 0) {
            stats.has_gif && stats.gif_size == expectedSizeBytes
        } else {
            stats.has_gif || stats.gif_size > 0 || stats.current_mode == "MODE_GIF" || stats.gif_playing
        }
    }

    private suspend fun waitForGifUploadConfirmation(
        expectedSizeBytes: Int?,
        maxChecks: Int,
        delayMs: Long
    ): Boolean {
        repeat(maxChecks) {
            try {
                val gifStatus = try {
                    client.get("$baseUrl/api/gif_status") {
                        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                        headers.append(HttpHeaders.Connection, "close")
                    }.body<GifStatusResponse>()
                } catch (e: Exception) {
                    null
                }

                if (gifStatus?.ok == true) {
                    if (gifStatus.gifFailed) {
                        throw GifRejectedException(
                            gifStatus.lastError.takeIf { it.isNotBlank() } ?: "GIF açılamadı."
                        )
                    }

                    if (gifStatus.hasGif && (expectedSizeBytes == null || expectedSizeBytes <= 0 || gifStatus.gifSize == expectedSizeBytes)) {
                        // Give the device a moment, then make sure it did not reject the GIF after all
                        delay(1500L)

                        val finalStatus = try {
                            client.get("$baseUrl/api/gif_status") {
                                timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                                headers.append(HttpHeaders.Connection, "close")
                            }.body<GifStatusResponse>()
                        } catch (e: Exception) {
                            null
                        }

                        // Only an explicit failure overrides the earlier success. A failed or
                        // not-ok re-check still returns true.
                        if (finalStatus?.ok == true && finalStatus.gifFailed) {
                            throw GifRejectedException(
                                finalStatus.lastError.takeIf { it.isNotBlank() } ?: "GIF açılamadı."
                            )
                        }
                        return true
                    }
                }

                // Stats come from /api/ping, falling back to /api/stats
                val stats = try {
                    client.get("$baseUrl/api/ping") {
                        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                        headers.append(HttpHeaders.Connection, "close")
                    }.body<DeviceStats>()
                } catch (e: Exception) {
                    // If this fallback also throws, the outer catch counts the whole check as
                    // failed.
                    client.get("$baseUrl/api/stats") {
                        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                        headers.append(HttpHeaders.Connection, "close")
                    }.body<DeviceStats>()
                }

                if (hasConfirmedGifUpload(stats, expectedSizeBytes)) {
                    return true
                }

                if (stats.uploads_in_progress) {
                    delay(750L)
                    // Skips the delay(delayMs) below but still uses up one of maxChecks, so while
                    // uploads are in progress the loop polls every 750 ms.
                    return@repeat
                }
            } catch (e: GifRejectedException) {
                throw e
            } catch (e: Exception) {
                // Transient failure: keep polling
            }

            delay(delayMs)
        }

        // Reached once every check is used up. When maxChecks is 0 or less, false is returned at
        // once without any request.
        return false
    }
}
