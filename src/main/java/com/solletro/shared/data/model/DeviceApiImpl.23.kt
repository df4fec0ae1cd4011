package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Cihazın HTTP API'sine konuşan istemci.
 */
class DeviceApiImpl(
    private val client: HttpClient
) : DeviceApi {

    private var baseUrl: String = ""

    override suspend fun activateScreenPlugin(pluginId: String) = withRetry {
        val response = client.get("$baseUrl/activate_screen_plugin") {
            timeout { requestTimeoutMillis = 5_000 }
            // The device is asked to close the connection after each response, so no connection is
            // reused between attempts.
            headers.append(HttpHeaders.Connection, "close")
            url { parameters.append("id", pluginId) }
        }
        if (!response.status.isSuccess()) {
            throw Exception("Plugin aktive edilemedi: HTTP ${response.status.value}")
        }
        // Başarılı HTTP yanıtında bile cihaz gövdede "ok":false ile isteği reddedebilir.
        val body = try { response.body<String>() } catch (_: Exception) { "" }
        // Both the compact and the single-space JSON spellings are matched, but any other spacing
        // is not. An unreadable body becomes an empty string, so the request counts as accepted.
        val rejected = body.contains("\"ok\":false") || body.contains("\"ok\": false")
        if (rejected) {
            // The limit message is shown only when the body also carries "ok":false.
            val isMax = body.contains("max_active_reached")
            if (isMax) {
                // Aynı anda aktif olabilecek eklenti sınırı dolu.
                throw Exception("En fazla 3 ekran eklentisi aynı anda aktif olabilir. Yeni birini açmak için önce aktif bir eklentiyi kapatın.")
            } else {
                throw Exception("Plugin aktive edilemedi (cihaz reddetti).")
            }
        }
    }

    override suspend fun deleteScreenPlugin(pluginId: String) = withRetry {
        val response = client.post("$baseUrl/delete_screen_plugin") {
            timeout { requestTimeoutMillis = 5_000 }
            headers.append(HttpHeaders.Connection, "close")
            url { parameters.append("id", pluginId) }
        }
        // 404 = zaten yok — kabul. 2xx = silindi. Diğer durumlar exception.
        if (!response.status.isSuccess() && response.status.value != 404) {
            throw Exception("Plugin silinemedi: HTTP ${response.status.value}")
        }
        Unit
    }

    /**
     * Any failure, including one left after the retries, yields an empty map, so callers cannot
     * tell a failed read from a plugin with no settings.
     */
    override suspend fun getPluginSettings(pluginId: String): Map<String, String> = try {
        withRetry {
            val response = client.get("$baseUrl/get_plugin_settings") {
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
                url { parameters.append("id", pluginId) }
            }
            response.body<Map<String, String>>()
        }
    } catch (_: Exception) { emptyMap() }

    override suspend fun savePluginSettings(pluginId: String, settings: Map<String, String>) {
        // The settings are encoded once, outside the retry block, so every attempt sends the same
        // body.
        val json = Json.encodeToString(settings)
        withRetry {
            client.post("$baseUrl/save_plugin_settings?id=$pluginId") {
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    override suspend fun sendNowPlaying(title: String, artist: String, album: String) =
        sendNowPlayingFull(title, artist, album, 0, 0, "update")

}
