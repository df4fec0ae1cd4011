package com.solletro.shared.data.model

import com.solletro.shared.data.remote.ScreenPluginsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import kotlin.random.Random

/**
 * Talks to the device over HTTP at baseUrl; every request runs inside withRetry and sends
 * Connection: close.
 */
class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    // --- Clock Faces ---

    override suspend fun setClockFaceTheme(id: String, bg: String, color: String) {
        withRetry {
            val response = client.post("$baseUrl/api/clock_faces/settings") {
                timeout { requestTimeoutMillis = 10_000 }
                headers.append("Connection", "close")
                val clockFaceId = id
                val clockFaceBg = bg
                val clockFaceColor = color
                setBody(TextContent(
                    """{"id":"${setClockFaceThemeEsc(clockFaceId)}","bg":"${setClockFaceThemeEsc(clockFaceBg)}","color":"${setClockFaceThemeEsc(clockFaceColor)}"}""",
                    ContentType.Application.Json
                ))
            }
            // A non-2xx status is turned into an exception, since post returns normally for any
            // status.
            if (!response.status.isSuccess()) {
                throw Exception("HTTP ${response.status.value}")
            }
        }
    }

    override suspend fun getScreenPlugins(): ScreenPluginsResponse = withRetry {
        val response = client.get("$baseUrl/list_screen_plugins") {
            timeout { requestTimeoutMillis = 10_000 }
            headers.append("Connection", "close")
        }
        response.body<ScreenPluginsResponse>()
    }

    private suspend fun uploadPluginFile(
        endpoint: String,
        data: ByteArray,
        id: String,
        filename: String,
        contentType: String
    ) {
        // The upper bound is exclusive, so the boundary is "SolleTroPlugin" plus a six-digit number
        // from 100000 to 999998.
        val boundary = "SolleTroPlugin${Random.nextInt(100000, 999999)}"
        // Single-part multipart/form-data body assembled by hand around the raw file bytes
        val multipartHeader = "--$boundary\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"$filename\"\r\nContent-Type: $contentType\r\n\r\n"
        val multipartFooter = "\r\n--$boundary--\r\n"
        // The body and boundary are built once, outside withRetry, so every attempt sends the same
        // bytes.
        val multipartBody = multipartHeader.encodeToByteArray() + data + multipartFooter.encodeToByteArray()

        withRetry {
            val response = client.post("$baseUrl/$endpoint?id=$id") {
                // Allows 60 s because the body carries the whole file, against 10 s for the small
                // JSON calls.
                timeout { requestTimeoutMillis = 60_000 }
                headers.append("Connection", "close")
                setBody(ByteArrayContent(
                    multipartBody,
                    ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                ))
            }
            if (!response.status.isSuccess()) {
                // If the error body cannot be read, an empty string stands in, so the message
                // falls back to the status code.
                val body = try { response.body<String>() } catch (_: Exception) { "" }
                // A blank body gives a message such as "HTTP 500"; otherwise the server's text
                // becomes the message.
                throw Exception(body.ifBlank { "HTTP ${response.status.value}" })
            }
        }
    }

    override suspend fun uploadScreenPlugin(manifestData: ByteArray, pluginId: String) {
        uploadPluginFile("upload_screen_plugin", manifestData, pluginId, "manifest.json", "application/json")
    }

    override suspend fun uploadScreenPluginSchema(schemaData: ByteArray, pluginId: String) {
        uploadPluginFile("upload_screen_plugin_schema", schemaData, pluginId, "schema.json", "application/json")
    }

    override suspend fun uploadScreenPluginPreview(previewData: ByteArray, pluginId: String) {
        uploadPluginFile("upload_screen_plugin_preview", previewData, pluginId, "preview.png", "image/png")
    }

    override suspend fun uploadScreenPluginRender(renderData: ByteArray, pluginId: String) {
        uploadPluginFile("upload_screen_plugin_render", renderData, pluginId, "render.json", "application/json")
    }

}
