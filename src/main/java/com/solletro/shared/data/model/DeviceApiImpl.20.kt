package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import kotlin.random.Random

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun getInstalledClockFaces(): List<InstalledClockFace> {
        val manifest = withRetry { client.get("$baseUrl/api/clock_faces").body<ClockFacesApiResponse>() }
        // A manifest that is not ok yields an empty list rather than an exception.
        if (!manifest.ok) return emptyList()

        // When the active fields are blank, the first built-in face counts as active.
        val activeSource = manifest.active.source.ifBlank { "default" }
        val activeId = manifest.active.id.ifBlank { "default_1" }

        return buildList {
            // A count of 3 gives default_1 through default_3, and a count of 0 gives none.
            addAll((1..manifest.defaultCount.coerceAtLeast(0)).map { slot ->
                val id = "default_$slot"
                InstalledClockFace(
                    id = id,
                    name = "Clock $slot",
                    source = "default",
                    isActive = activeSource == "default" && activeId == id
                )
            })

            // A blank name falls back to the id, so "downloaded_my_face" is shown as "my face".
            addAll(manifest.downloaded.map { clockFace ->
                InstalledClockFace(
                    id = clockFace.id,
                    name = clockFace.name.ifBlank { clockFace.id.removePrefix("downloaded_").replace('_', ' ') },
                    version = clockFace.version,
                    author = clockFace.author,
                    source = "downloaded",
                    previewUrl = if (clockFace.hasPreview) "$baseUrl/api/clock_faces/preview?id=${clockFace.id}" else null,
                    configUrl = "/clock_faces/${clockFace.id}/config.json",
                    isActive = activeSource == "downloaded" && activeId == clockFace.id
                )
            })
        }
    }

    override suspend fun installClockFace(id: String, configJson: String, previewBytes: ByteArray?): Boolean {
        withRetry {
            val response = client.post("$baseUrl/api/clock_faces/install") {
                timeout { }
                headers.append(HttpHeaders.Connection, "close")
                url { parameters.append("id", id) }
                setBody(TextContent(configJson, ContentType.Application.Json))
            }
            if (!response.status.isSuccess()) {
                // Prefer the device's error text, fall back to the status code
                val message = try {
                    response.body<String>()
                } catch (e: Exception) {
                    ""
                }
                // A non-success status becomes an exception carrying the device's text, or "HTTP
                // 404" when that text is blank.
                throw Exception(message.ifBlank { "HTTP ${response.status.value}" })
            }
        }

        // A null or empty preview skips the upload. The preview is sent only after the install has
        // succeeded.
        if (previewBytes != null && previewBytes.isNotEmpty()) {
            uploadClockFacePreview(id, previewBytes)
        }
        return true
    }

    private suspend fun uploadClockFacePreview(id: String, previewBytes: ByteArray) {
        // The upper bound is exclusive, so the suffix runs from 100000 to 999998. The same
        // boundary must appear in both the body and the Content-Type parameter.
        val boundary = "SolleTroClockPreview${Random.nextInt(100000, 999999)}"
        // Single-part multipart/form-data body built by hand
        val partHeader = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"preview.jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n"
        // The leading CRLF belongs to the closing delimiter, not the image, so the image bytes
        // reach the device unchanged.
        val partFooter = "\r\n--$boundary--\r\n"
        val headerBytes = partHeader.encodeToByteArray()
        val footerBytes = partFooter.encodeToByteArray()
        // The layout is header, then image, then footer. With a 150-byte header and a 1000-byte
        // image, the footer starts at offset 1150.
        val body = ByteArray(headerBytes.size + previewBytes.size + footerBytes.size)
        headerBytes.copyInto(body)
        previewBytes.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + previewBytes.size)

        // The body is built once outside the retry block, so every attempt sends identical bytes
        // and the same boundary.
        withRetry {
            val response = client.post("$baseUrl/api/clock_faces/preview") {
                timeout { }
                headers.append(HttpHeaders.Connection, "close")
                url { parameters.append("id", id) }
                setBody(ByteArrayContent(body, ContentType.MultiPart.FormData.withParameter("boundary", boundary)))
            }
            if (!response.status.isSuccess()) {
                val message = try {
                    response.body<String>()
                } catch (e: Exception) {
                    ""
                }
                throw Exception(message.ifBlank { "HTTP ${response.status.value}" })
            }
        }
    }

}
