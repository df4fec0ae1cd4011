package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceStats
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.isSuccess
import kotlin.random.Random

class DeviceApiImpl(private val client: HttpClient) : DeviceApi {
    /**
     * Starts empty, so it must be set before any request is made.
     */
    var baseUrl: String = ""
        set(url) {
            field = url
        }

    override suspend fun uploadDrawing(data: ByteArray) {
        // Boundary is "SolleTroDr" plus a random number from 100000 to 999999 exclusive, such as
        // SolleTroDr483920; it must match the Content-Type parameter below.
        val boundary = "SolleTroDr" + Random.nextInt(100000, 999999)
        val header = "--$boundary\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"drawing.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"
        val footer = "\r\n--$boundary--\r\n"

        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        // Body is header, image bytes and footer laid end to end, so a 5000-byte image gets about
        // 150 bytes of framing added.
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body)
        data.copyInto(body, destinationOffset = headerBytes.size)
        footerBytes.copyInto(body, destinationOffset = headerBytes.size + data.size)

        withRetry {
            val response = client.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl/upload_drawing")
                timeout { requestTimeoutMillis = 30_000 }
                // Asks the device to close the connection after each response, so every attempt
                // opens a fresh one.
                header(HttpHeaders.Connection, "close")
                setBody(
                    ByteArrayContent(
                        body,
                        ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                    )
                )
            }.execute()

            // A failed status throws with the server's body text. If that text is blank or
            // unreadable, the message is the status code instead, such as "HTTP 500".
            if (!response.status.isSuccess()) {
                val bodyText = try {
                    response.body<String>()
                } catch (e: Exception) {
                    ""
                }
                throw Exception(bodyText.ifBlank { "HTTP ${response.status.value}" })
            }
        }
    }

    private fun isLikelyCommitConnectionError(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        return message.contains("timeout", ignoreCase = true) ||
            message.contains("closed", ignoreCase = true) ||
            message.contains("reset", ignoreCase = true) ||
            message.contains("refused", ignoreCase = true) ||
            message.contains("abort", ignoreCase = true) ||
            message.contains("unexpected eof", ignoreCase = true) ||
            message.contains("connection", ignoreCase = true)
    }

    override suspend fun initiatePairing() {
        client.get("$baseUrl/initiate_pairing")
    }

    override suspend fun getPairingCode(): PairingResponse {
        val response = client.get("$baseUrl/pair")
        return response.body()
    }

    // Falls back to /api/data when /api/stats fails or cannot be parsed.
    override suspend fun getDeviceStats(): DeviceStats = withRetry {
        try {
            val response = client.prepareRequest {
                method = HttpMethod.Get
                url("$baseUrl/api/stats")
                timeout { requestTimeoutMillis = 5_000 }
                header(HttpHeaders.Connection, "close")
            }.execute()
            response.body<DeviceStats>()
        } catch (e: Exception) {
            // The fallback request has the same timeout and header, and its errors propagate to
            // withRetry.
            val response = client.prepareRequest {
                method = HttpMethod.Get
                url("$baseUrl/api/data")
                timeout { requestTimeoutMillis = 5_000 }
                header(HttpHeaders.Connection, "close")
            }.execute()
            response.body<DeviceStats>()
        }
    }

}
