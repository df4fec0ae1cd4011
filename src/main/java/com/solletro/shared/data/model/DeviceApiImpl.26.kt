package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceApiImpl(
    private val client: HttpClient,
) : DeviceApi {
    private var baseUrl: String = PiConfig.BASE_URL

    // Serialises now-playing update HTTP calls so only one is in flight at a time.
    private val nowPlayingMutex = Mutex()

    override suspend fun sendKaraokeLine(line: String, next: String, mediaKey: String) {
        // A blank mediaKey leaves media_key out of the body entirely; otherwise the leading comma
        // appends it after "next".
        val mkPart = if (mediaKey.isNotBlank()) ""","media_key":"${escapeForJson(mediaKey)}"""" else ""
        // For line `say "hi"`, next "" and mediaKey "k" this builds {"line":"say
        // \"hi\"","next":"","media_key":"k"}.
        val bodyJson = """{"line":"${escapeForJson(line)}","next":"${escapeForJson(next)}"$mkPart}"""
        // A stalled call holds the lock for up to the 3 s timeout, so later lines wait behind it.
        nowPlayingMutex.withLock {
            client.post("$baseUrl/api/karaoke") {
                timeout { requestTimeoutMillis = 3_000 }
                // Each request opens a new connection and closes it after the response.
                header(io.ktor.http.HttpHeaders.Connection, "close")
                setBody(TextContent(bodyJson, ContentType.Application.Json))
            }
        }
    }

    /** Minimal JSON string escaping for use inside hand-built JSON bodies. */
    private fun escapeForJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", " ")
        .replace("\r", " ")
        .replace("\t", " ")

    override suspend fun getNowPlayingStatus(): NowPlayingStatusResponse =
        withRetry {
            client.get("$baseUrl/api/now_playing_status") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
            }.body()
        }

    override suspend fun getNowPlayingLog(): List<NowPlayingLogEntry> =
        withRetry {
            client.get("$baseUrl/api/np_log") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
            }.body()
        }

    override suspend fun getGifStatus(): GifStatusResponse =
        withRetry {
            client.get("$baseUrl/api/gif_status") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
            }.body()
        }

}
