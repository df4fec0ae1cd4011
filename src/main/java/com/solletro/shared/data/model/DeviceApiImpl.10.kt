package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlin.random.Random
import kotlin.text.encodeToByteArray
import kotlinx.coroutines.delay

class DeviceApiImpl(private val client: HttpClient) : DeviceApi {
    /**
     * Each request URL is built from this at call time, so reassigning it redirects later calls.
     */
    var baseUrl: String = "http://${AppConstants.SOLLETRO_HOST}"

    companion object {
        // Pause after the prepare request, whether or not it succeeded.
        private const val PREPARE_WAIT_MS = 1200L
    }

    // "Prepare" the device for a self-update via GET /api/control. Wrapped in
    // runCatching so a failed request is ignored.
    private suspend fun prepareDeviceForSelfUpdate() {
        runCatching {
            client.get("$baseUrl/api/control") {
                timeout { requestTimeoutMillis = 10_000L; connectTimeoutMillis = 10_000L }
                header("Connection", "close")
                url { parameters.append("urlConfig", "") }
            }.body<String>()
        }
        delay(PREPARE_WAIT_MS)
    }

    private suspend fun postSelfUpdateBegin(filename: String, size: Int, sha256: String) {
        val resp = client.post("$baseUrl/api/self_update_begin") {
            timeout { requestTimeoutMillis = 90_000L; connectTimeoutMillis = 90_000L }
            header("Connection", "close")
            url {
                parameters.append("filename", filename)
                parameters.append("size", size.toString())
                parameters.append("sha256", sha256)
            }
            setBody(TextContent("", ContentType.Text.Plain))
        }
        if (!resp.status.isSuccess()) {
            // An unreadable or blank error body falls back to the status code, e.g. "HTTP 500".
            val text = try { resp.body<String>() } catch (e: Exception) { "" }
            val msg = if (text.isNotBlank()) text else "HTTP ${resp.status.value}"
            throw Exception(msg)
        }
    }

    private suspend fun postSelfUpdateChunk(chunk: ByteArray, offset: Int) {
        // Build the multipart/form-data body by hand: a single part named
        // "upload" with filename "chunk.bin" holding the raw chunk bytes.
        val boundary = "SolleTroFwChunk${Random.nextInt(100000, 999999)}"
        // The upper bound of nextInt is exclusive, so the boundary suffix is always six digits,
        // 100000 to 999998.
        val partHeader =
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"chunk.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        // The leading CRLF ends the part data, and the trailing "--" marks the closing boundary,
        // so the body holds exactly one part.
        val partFooter = "\r\n--$boundary--\r\n"

        val headerBytes = partHeader.encodeToByteArray()
        val footerBytes = partFooter.encodeToByteArray()
        // Body length is header + chunk + footer, e.g. a 4096-byte chunk gives headerBytes.size +
        // 4096 + footerBytes.size; the chunk starts right after the header and the footer right
        // after the chunk.
        val body = ByteArray(headerBytes.size + chunk.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        chunk.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + chunk.size)

        val resp = client.post("$baseUrl/api/self_update_chunk") {
            timeout { requestTimeoutMillis = 60_000L; connectTimeoutMillis = 60_000L }
            header("Connection", "close")
            // The chunk's position goes in the query string, not in the multipart body.
            url { parameters.append("offset", offset.toString()) }
            setBody(
                ByteArrayContent(
                    bytes = body,
                    contentType = ContentType.MultiPart.FormData.withParameter("boundary", boundary),
                ),
            )
        }
        if (!resp.status.isSuccess()) {
            val text = try { resp.body<String>() } catch (e: Exception) { "" }
            val msg = if (text.isNotBlank()) text else "HTTP ${resp.status.value}"
            throw Exception(msg)
        }
    }
}
