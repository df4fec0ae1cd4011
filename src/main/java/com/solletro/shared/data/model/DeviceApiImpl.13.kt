package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import kotlin.random.Random

internal class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun cancelSelfUpdate() {
        withRetry { postSelfUpdateCancel() }
    }

    override suspend fun recoverSelfUpdate(): SelfUpdateStatusResponse = withRetry {
        client.post("$baseUrl/api/self_update_recover") {
            timeout { requestTimeoutMillis = 10_000L }
            header(HttpHeaders.Connection, "close")
            // An empty text body gives the POST explicit zero-length content.
            setBody(TextContent("", ContentType.Text.Plain))
        }.body()
    }

    override suspend fun getSelfUpdateStatus(): SelfUpdateStatusResponse = withRetry {
        client.get("$baseUrl/api/self_update_status") {
            // Status polls time out after 2 s, recovery after 10 s.
            timeout { requestTimeoutMillis = 2_000L }
            header(HttpHeaders.Connection, "close")
        }.body()
    }

    override suspend fun uploadNowPlayingArt(data: ByteArray, mediaKey: String?) {
        // Multipart body is assembled by hand around the raw JPEG bytes
        val boundary = "SolleTroArt${Random.nextInt(100000, 999999)}"
        val header = buildString {
            append("--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"upload\"; filename=\"np_art.jpg\"\r\n")
            append("Content-Type: image/jpeg\r\n\r\n")
        }
        val footer = "\r\n--$boundary--\r\n"

        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        // Layout is header, image bytes, footer: with H header bytes and N image bytes the footer
        // starts at offset H+N, and the total is H+N plus the footer length.
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        data.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + data.size)

        // The body is built once above, so every attempt sends the same bytes and boundary.
        withRetry(2, 500L) {
            val response = client.post("$baseUrl/upload_now_playing_art") {
                // A null mediaKey adds no query parameter.
                url { mediaKey?.let { parameters.append("mediaKey", it) } }
                timeout { requestTimeoutMillis = 5_000L }
                header(HttpHeaders.Connection, "close")
                // The boundary parameter must match the one written into the header and footer, or
                // the parts cannot be split.
                setBody(ByteArrayContent(body, ContentType.MultiPart.FormData.withParameter("boundary", boundary)))
            }
            // A non-2xx status becomes an exception carrying the status code.
            if (!response.status.isSuccess()) {
                throw Exception("NowPlaying art yuklenemedi: HTTP ${response.status.value}")
            }
        }
    }

    override suspend fun uploadNotifIcon(data: ByteArray) {
        val boundary = "SolleTroNI${Random.nextInt(100000, 999999)}"
        val header = buildString {
            append("--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"upload\"; filename=\"notif_icon.jpg\"\r\n")
            append("Content-Type: image/jpeg\r\n\r\n")
        }
        val footer = "\r\n--$boundary--\r\n"

        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        data.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + data.size)

        // Sent once, without withRetry; a non-2xx status throws.
        val response = client.post("$baseUrl/upload_notif_icon") {
            timeout { requestTimeoutMillis = 3_000L }
            header(HttpHeaders.Connection, "close")
            setBody(ByteArrayContent(body, ContentType.MultiPart.FormData.withParameter("boundary", boundary)))
        }
        if (!response.status.isSuccess()) {
            throw Exception("Notif icon yuklenemedi: HTTP ${response.status.value}")
        }
    }
}
