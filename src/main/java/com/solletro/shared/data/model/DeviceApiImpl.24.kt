package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceApiImpl : DeviceApi {

    internal val client: HttpClient = createSharedPooledDeviceHttpClient()

    /**
     * Read on every call, so a change applies to the next request.
     */
    var baseUrl: String = "http://${Constants.DEFAULT_DEVICE_IP}"

    private val nowPlayingMutex = Mutex()

    // Escapes a value for use inside a hand-built JSON string literal.
    private fun String.escapeJson(): String =
        replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    override suspend fun sendNowPlayingFull(
        title: String,
        artist: String,
        album: String,
        positionMs: Long,
        durationMs: Long,
        action: String,
        speed: Float,
        hasArtwork: Boolean,
        artworkReady: Boolean,
        forceRedraw: Boolean,
        clientDbg: String
    ) {
        val escapedTitle = title.escapeJson()
        val escapedArtist = artist.escapeJson()
        val escapedAlbum = album.escapeJson()
        // Identity of the current track; empty when there is no title.
        // The artwork identity is only set when artwork is present.
        val stableMediaKey = if (title.isNotBlank()) "$title|$artist|$album" else ""
        val artworkIdentity = if (hasArtwork && stableMediaKey.isNotEmpty()) stableMediaKey else ""
        // The key is built from the raw values and escaped once afterwards. For example, title
        // "A", artist "B" and an empty album give "A|B|".
        val escapedStableKey = stableMediaKey.escapeJson()
        val escapedArtworkId = artworkIdentity.escapeJson()
        // Any action other than "pause" or "stop", including an empty or unknown one, counts as
        // playing.
        val isPlayingBool = action != "pause" && action != "stop"

        val escapedDbg = clientDbg.escapeJson()
        // The client_dbg field is left out entirely when clientDbg is empty.
        val dbgSegment = if (escapedDbg.isNotEmpty()) ",\"client_dbg\":\"$escapedDbg\"" else ""
        // Position and duration are sent under two key names each, and the playing flag under two
        // names as well. Each pair always carries the same value.
        val json = "{\"source\":\"android\",\"source_id\":\"android_app\"," +
                "\"source_name\":\"SolleTro Android\",\"title\":\"$escapedTitle\"," +
                "\"artist\":\"$escapedArtist\",\"album\":\"$escapedAlbum\"," +
                "\"media_key\":\"$escapedStableKey\",\"artwork_identity\":\"$escapedArtworkId\"," +
                "\"position\":$positionMs,\"duration\":$durationMs," +
                "\"position_ms\":$positionMs,\"duration_ms\":$durationMs," +
                "\"action\":\"$action\",\"playing\":$isPlayingBool,\"is_playing\":$isPlayingBool," +
                "\"speed\":$speed,\"has_artwork\":$hasArtwork," +
                "\"artwork_ready\":$artworkReady,\"force_redraw\":$forceRedraw" +
                "$dbgSegment}"

        // Serialize all now-playing posts through a single mutex.
        nowPlayingMutex.withLock {
            // The lock is held for the whole request, so a slow device delays every later
            // now-playing post by up to each request's 3 s timeout.
            client.post("$baseUrl/api/now_playing") {
                timeout {
                    requestTimeoutMillis = 3_000L
                    connectTimeoutMillis = 3_000L
                    socketTimeoutMillis = 3_000L
                }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    override suspend fun sendNotification(
        appName: String,
        title: String,
        text: String,
        packageName: String,
        durationMs: Long,
        size: Int,
        style: Int
    ) {
        val escapedAppName = appName.escapeJson()
        val escapedTitle = title.escapeJson()
        val escapedText = text.escapeJson()
        val escapedPackage = packageName.escapeJson()

        val json = "{\"app_name\":\"$escapedAppName\",\"title\":\"$escapedTitle\"," +
                "\"text\":\"$escapedText\",\"package\":\"$escapedPackage\"," +
                "\"duration\":$durationMs,\"size\":$size,\"style\":$style}"

        // Unlike now-playing posts, notifications are neither serialized nor wrapped in withRetry.
        client.post("$baseUrl/api/notification") {
            timeout {
                requestTimeoutMillis = 3_000L
                connectTimeoutMillis = 3_000L
                socketTimeoutMillis = 3_000L
            }
            headers.append(HttpHeaders.Connection, "close")
            contentType(ContentType.Application.Json)
            setBody(json)
        }
    }

    override suspend fun setMediaSource(type: String) {
        val json = "{\"type\":\"$type\"}"
        withRetry {
            client.post("$baseUrl/api/set_source") {
                timeout {
                    requestTimeoutMillis = 3_000L
                    connectTimeoutMillis = 3_000L
                    socketTimeoutMillis = 3_000L
                }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    override suspend fun setMediaDisplayMode(mode: Int) {
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    requestTimeoutMillis = 3_000L
                    connectTimeoutMillis = 3_000L
                    socketTimeoutMillis = 3_000L
                }
                headers.append(HttpHeaders.Connection, "close")
                // This posts to a path outside /api/, and the JSON content type travels with the
                // TextContent body.
                setBody(TextContent("{\"media_disp_mode\":$mode}", ContentType.Application.Json))
            }
        }
    }

}
