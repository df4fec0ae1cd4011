package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.content.TextContent
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    companion object {
        private const val GIF_READY_MAX_WAIT_MS = 30_000L
    }

    override suspend fun saveSettings(settings: Map<String, String>) {
        // Encoded once, so every retry sends the identical body.
        val body = Json.encodeToString(settings)
        withRetry {
        client.post("$baseUrl/api/update_settings") {
            this@post.timeout { requestTimeoutMillis = 15_000 }
            header(HttpHeaders.Connection, "close")
            contentType(ContentType.Application.Json)
            setBody(TextContent(body, ContentType.Application.Json))
        }
        }
    }

    private fun GifStatusResponse.isTransient(): Boolean =
        state == "uploading" || state == "uploaded" || state == "validating" ||
        state == "preparing" || state == "low_heap_waiting" || state == "opening"

    /**
     * Any single playback signal, or the "playing" state, counts as success.
     */
    private fun GifStatusResponse.isPlaybackSuccess(): Boolean =
        playbackVerified || gifPlaying || gifOpenOk || state == "playing"

    /**
     * Used only when both device error fields are blank.
     */
    private fun GifStatusResponse.bestErrorMessage(): String {
        return lastError
            .ifBlank { lastUploadError }
            .ifBlank {
                when (state) {
                    "low_heap_waiting" -> "ESP32 belle\ufffdi d\ufffd\ufffd\ufffdk. GIF a\ufffdmak i\ufffdin cihaz haz\ufffdrlan\ufffdyor."
                    "failed" -> "GIF a\ufffd\ufffdlamad\ufffd."
                    else -> "GIF durumu ba\ufffdar\ufffds\ufffdz: $state"
                }
            }
    }

    /** Uploads the GIF file, then waits for the device to report whether playback started. */
    override suspend fun uploadGif(data: ByteArray, speed: Int, loopMode: Int): Boolean {
        val upload = uploadGifFileOnly(data, speed, loopMode)
        // Any one of the three flags being false counts as a rejected upload. The message falls
        // back from error to message to a fixed text.
        if (!upload.ok || !upload.uploadOk || !upload.fileValid) {
            throw GifRejectedException(upload.error.ifBlank { upload.message.ifBlank { "GIF upload failed before decoder validation." } })
        }
        // Waits at most 30 000 ms, i.e. 30 seconds.
        val status = waitForGifReady(GIF_READY_MAX_WAIT_MS)
        // A device that never confirms playback yields false rather than an exception.
        return status.isPlaybackSuccess()
    }

}
