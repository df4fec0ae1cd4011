package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.random.Random

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun uploadGifFileOnly(
        gifData: ByteArray,
        speed: Int,
        loop: Int
    ): GifUploadHttpResult {
        // This boundary goes both in the Content-Type parameter and in each delimiter, and all of
        // them must match exactly.
        val boundary = "SolleTroUpld" + Random.nextInt(100000, 999999)

        val preamble =
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"custom.gif\"\r\n" +
            "Content-Type: image/gif\r\n\r\n"
        // The leading CRLF belongs to the closing delimiter, not to the GIF data.
        val epilogue = "\r\n--$boundary--\r\n"

        val preambleBytes = preamble.encodeToByteArray()
        val epilogueBytes = epilogue.encodeToByteArray()
        // The whole body is built once, before the loop, so every attempt resends the same bytes
        // with a known length.
        val multipartBody = ByteArray(preambleBytes.size + gifData.size + epilogueBytes.size)
        preambleBytes.copyInto(multipartBody, 0)
        gifData.copyInto(multipartBody, preambleBytes.size)
        epilogueBytes.copyInto(multipartBody, preambleBytes.size + gifData.size)

        // Zaman aşımı GIF boyutuyla büyür (KB başına 35 ms), 30-75 sn aralığında tutulur.
        val dynamicUploadTimeout = (15000L + (gifData.size / 1024L) * 35L).coerceIn(30000L, 75000L)

        // Bağlantı kopma hatalarında (reset/closed/refused/connect...) 2.5 sn bekleyip
        // en fazla 3 kez yeniden denenir; diğer hatalar hemen fırlatılır.
        val maxAttempts = 3

        // Three attempts in total, so at most two retries; the 2.5 s wait comes only before
        // attempts 2 and 3.
        for (attempt in 1..maxAttempts) {
            if (attempt > 1) {
                println("[UploadGifFileOnly] Yeniden deneniyor ($attempt/$maxAttempts) - ESP32 toparlanmasi icin 2.5s bekleniyor...")
                delay(2500L)
            }

            try {
                val statement = client.preparePost("$baseUrl/upload_gif?speed=$speed&loop=$loop") {
                    timeout { requestTimeoutMillis = dynamicUploadTimeout }
                    // Asks the server to close the connection after it replies, so each attempt
                    // opens a new one.
                    headers.append(HttpHeaders.Connection, "close")
                    setBody(
                        ByteArrayContent(
                            bytes = multipartBody,
                            contentType = ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                        )
                    )
                }

                val response = statement.execute()
                // The body is read before the status check so that a failed request still returns
                // its text.
                val body = response.bodyAsText()

                if (!response.status.isSuccess()) {
                    // HTTP hatası (4xx/5xx) yeniden denenmez; yanıt gövdesi hata olarak döner.
                    return GifUploadHttpResult(
                        success = false,
                        started = false,
                        fileSaved = false,
                        error = body
                    )
                }

                val parsed = try {
                    // Unknown JSON fields are ignored; missing fields or non-JSON text fall into
                    // the catch below.
                    Json { ignoreUnknownKeys = true }.decodeFromString<GifUploadHttpResult>(body)
                } catch (e: Exception) {
                    // Body JSON değilse düz metin mesaj olarak alınır.
                    GifUploadHttpResult(
                        success = true,
                        started = true,
                        fileSaved = false,
                        message = body
                    )
                }

                return parsed

            } catch (e: Exception) {
                // A null message becomes empty, matches none of the keywords, and is not retried.
                val msg = e.message ?: ""
                val isRetriable = msg.contains("abort", ignoreCase = true) ||
                        msg.contains("reset", ignoreCase = true) ||
                        msg.contains("closed", ignoreCase = true) ||
                        msg.contains("econnreset", ignoreCase = true) ||
                        msg.contains("failed to connect", ignoreCase = true) ||
                        msg.contains("refused", ignoreCase = true) ||
                        msg.contains("connect", ignoreCase = true)

                if (!isRetriable || attempt >= maxAttempts) {
                    // Only the message is kept; the caller loses the original exception type and
                    // cause.
                    throw Exception(msg)
                }
                println("[UploadGifFileOnly] Baglanti kesildi (deneme $attempt): $msg - yeniden deneniyor...")
            }
        }

        throw Exception("Upload failed after $maxAttempts attempts")
    }

}
