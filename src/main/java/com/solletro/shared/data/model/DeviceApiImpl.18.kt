package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceSettings
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String,
) : DeviceApi {

    override suspend fun saveSlideshowConfig(
        interval: Int,
        transition: Int,
        count: Int,
        shuffle: Boolean,
        scaleUp: Boolean,
    ) {
        val config = mapOf(
            "interval" to interval,
            "transition" to transition,
            "count" to count,
            "shuffle" to if (shuffle) 1 else 0,
            "scaleUp" to if (scaleUp) 1 else 0,
        )
        withRetry {
            client.post("$baseUrl/save_slideshow_config") {
                timeout { requestTimeoutMillis = 30_000 }
                header(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(config)
            }
        }
    }

    override suspend fun deleteMedia() {
        withRetry {
            val response = client.get("$baseUrl/delete_media") {
                timeout { requestTimeoutMillis = 30_000 }
                header(HttpHeaders.Connection, "close")
            }
            // A 404 counts as success here along with any 2xx status, so deleting when there is no
            // media does not throw; every other status throws.
            if (!response.status.isSuccess() && response.status.value != 404) {
                throw Exception("Medya silinemedi: HTTP ${response.status.value}")
            }
        }
    }

    override suspend fun factoryReset() {
        // There is no withRetry here: the reset request is sent once, and any non-2xx status
        // throws.
        val response = client.post("$baseUrl/api/factory_reset") {
            timeout { requestTimeoutMillis = 30_000 }
            header(HttpHeaders.Connection, "close")
        }
        if (!response.status.isSuccess()) {
            throw Exception("Cihaz sifirlanamadi: HTTP ${response.status.value}")
        }
    }

    override suspend fun saveDeviceSettings(settings: DeviceSettings) {
        // Encoded once before the retry loop, so every attempt sends the same string.
        val jsonBody = Json.encodeToString(DeviceSettings.serializer(), settings)
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout { requestTimeoutMillis = 20_000 }
                header(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
        }
    }

    override suspend fun setBrightness(value: Int) {
        // Out-of-range values are clamped, not rejected: 300 is sent as 255 and -5 as 0.
        val clamped = value.coerceIn(0, 255)
        withRetry {
            client.post("$baseUrl/api/brightness") {
                timeout { requestTimeoutMillis = 15_000 }
                header(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody("""{"brightness":$clamped}""")
            }
        }
    }
}
