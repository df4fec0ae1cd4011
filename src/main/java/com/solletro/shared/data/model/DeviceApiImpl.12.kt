package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.call.body
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.isSuccess
import kotlin.random.Random
import kotlinx.coroutines.delay

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    // Posts the RAW565 image as multipart form data, up to three attempts, and asks the device
    // to confirm that the image arrived.
    override suspend fun uploadImageRaw565(data: ByteArray) {
        val boundary = "SolleTroRaw${Random.nextInt(100000, 999999)}"
        val header = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"custom.raw565\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val footer = "\r\n--$boundary--\r\n"
        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        // The footer is 23 bytes (a 15-character boundary plus 8 framing bytes), so the buffer
        // size is header + data + 23.
        val bodyBytes = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(bodyBytes, destinationOffset = 0)
        data.copyInto(bodyBytes, destinationOffset = headerBytes.size)
        footerBytes.copyInto(bodyBytes, destinationOffset = headerBytes.size + data.size)

        // Three attempts, with a two-second pause before the second and third.
        for (attempt in 1..3) {
            if (attempt > 1) {
                delay(2000)
            }

            try {
                val statement = client.preparePost("$baseUrl/upload_image_raw565") {
                    timeout {
                        requestTimeoutMillis = 20_000L
                    }
                    headers.append(HttpHeaders.Connection, "close")
                    setBody(ByteArrayContent(
                        bytes = bodyBytes,
                        contentType = ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                    ))
                }

                val response = statement.execute()

                if (response.status.isSuccess()) {
                    if (waitForImageUploadConfirmation(expectedSizeBytes = data.size)) {
                        return
                    }
                    // On attempts 1 and 2 an unconfirmed success falls through and resends the
                    // whole body.
                    if (attempt >= 3) {
                        throw Exception("ESP32 200 OK dondu ancak RAW resim cihazda dogrulanamadi.")
                    }
                } else {
                    // If the error body cannot be read, the message falls back to the status code.
                    val errorMessage = try { response.body<String>() } catch(e: Exception) { "" }
                    throw Exception(errorMessage.ifBlank { "HTTP ${response.status.value}" })
                }
            } catch (e: Exception) {
                // Retry is decided only by these words in the exception message. Any other
                // failure, including an HTTP error whose body lacks them, is rethrown at once.
                val isRetryable = e.message?.contains("unexpected end of stream", ignoreCase = true) == true ||
                    e.message?.contains("timeout", ignoreCase = true) == true ||
                    e.message?.contains("abort", ignoreCase = true) == true ||
                    e.message?.contains("reset", ignoreCase = true) == true ||
                    e.message?.contains("closed", ignoreCase = true) == true

                // A dropped connection may still have delivered the image, so check before retrying.
                if (attempt < 3 && isRetryable) {
                    if (waitForImageUploadConfirmation(expectedSizeBytes = data.size, maxChecks = 8, delayMs = 600)) {
                        return
                    }
                }
                // This is reached only when the pre-retry check did not confirm the image, so a
                // retryable failure on attempts 1 or 2 moves on to the next attempt.
                if (attempt >= 3 || !isRetryable) {
                    throw e
                }
            }
        }
    }

}
