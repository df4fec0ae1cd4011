package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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

    override suspend fun uploadSlide(data: ByteArray, index: Int, variant: String) {
        // Hand-built multipart body: part header, raw JPEG bytes, closing boundary.
        val boundary = "SolleTroSlide${Random.nextInt(100000, 999999)}"
        // Lowercased so "HQ" also selects the hq prefix, and the query always carries the
        // lowercase form.
        val normalizedVariant = variant.lowercase()
        // HQ yüklemeleri farklı bir dosya adı öneki kullanır.
        val filePrefix = if (normalizedVariant == "hq") "slide_hq_" else "slide_"
        val bodyPrefix = buildString {
            append("--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"upload\"; filename=\"${filePrefix}${index}.jpg\"\r\n")
            append("Content-Type: image/jpeg\r\n\r\n")
        }
        val bodySuffix = "\r\n--$boundary--\r\n"

        val prefixBytes = bodyPrefix.encodeToByteArray()
        val suffixBytes = bodySuffix.encodeToByteArray()
        // Built once before the loop, so every attempt resends the same bytes under the same
        // boundary. For a 10,000-byte JPEG the array is the prefix length + 10,000 + the suffix
        // length.
        val totalBody = ByteArray(prefixBytes.size + data.size + suffixBytes.size)
        prefixBytes.copyInto(totalBody, 0)
        data.copyInto(totalBody, prefixBytes.size)
        suffixBytes.copyInto(totalBody, prefixBytes.size + data.size)

        val maxRetries = 3
        var lastError: Exception? = null

        // Yeniden deneme kuralları:
        // - "unexpected end of stream": yeniden dener.
        // - Zaman aşımı: hemen hata fırlatır.
        // - abort / reset / closed / econnreset: son deneme değilse yeniden dener.
        // - HTTP 500: son deneme değilse yeniden dener.
        for (attempt in 1..maxRetries) {
            // Waits before attempts 2 and 3 only, adding at most 5 seconds in total.
            if (attempt > 1) {
                println("[UploadSlide] Yeniden deneniyor ($attempt/$maxRetries) - ESP32 toparlanmasi icin 2.5s bekleniyor...")
                delay(2500)
            }
            try {
                val response = client.post(
                    urlString = "$baseUrl/upload_slide?index=$index&variant=$normalizedVariant",
                    block = {
                        timeout { uploadSlideResponseConfig() }
                        headers { append(HttpHeaders.Connection, "close") }
                        setBody(
                            ByteArrayContent(
                                bytes = totalBody,
                                contentType = ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                            )
                        )
                    }
                )

                if (response.status.isSuccess()) {
                    return
                }

                // HTTP 500 → yeniden dene
                if (response.status.value == 500 && attempt < maxRetries) {
                    println("[UploadSlide] HTTP 500 (dosya eksik?), yeniden deneniyor...")
                    continue
                }

                // Thrown inside the try, so the catch below checks this text too. An error body
                // containing "closed" or "reset" is retried like a dropped connection.
                val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
                throw Exception(errorBody.ifBlank { "HTTP ${response.status.value}" })

            } catch (e: Exception) {
                val msg = e.message ?: ""
                // Checked before the attempt limit, so this is retried even on the last attempt,
                // which ends the loop and reaches the final throw.
                if (msg.contains("unexpected end of stream", ignoreCase = true)) {
                    println("[UploadSlide] 'Unexpected end of stream' (deneme $attempt) - ESP32'nin toparlanmasi bekleniyor...")
                    lastError = Exception("ESP32 baglantiyi beklenmedik sekilde kapatti. Yeniden deneniyor...")
                    continue
                }
                // Checked before the abort/reset words, so a message containing both fails at once
                // without retrying.
                if (msg.contains("timeout", ignoreCase = true)) {
                    throw Exception("Baglanti zaman asimi. ESP32 erisilemiyor.\nWiFi baglantisini kontrol edin.")
                }
                if (attempt < maxRetries && (msg.contains("abort", ignoreCase = true) ||
                            msg.contains("reset", ignoreCase = true) ||
                            msg.contains("closed", ignoreCase = true) ||
                            msg.contains("econnreset", ignoreCase = true))) {
                    println("[UploadSlide] Baglanti kesildi (deneme $attempt): $msg - yeniden deneniyor...")
                    continue
                }
                throw Exception(msg)
            }
        }
        // Reached only when the last attempt ended with "unexpected end of stream". The other
        // retries continue only while attempts remain.
        throw lastError ?: Exception("Slide $index yuklenemedi ($maxRetries deneme basarisiz)")
    }

}
