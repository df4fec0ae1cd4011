package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.isSuccess
import kotlin.random.Random
import kotlinx.coroutines.delay

class DeviceApiImpl(
    private val client: HttpClient,
    var baseUrl: String
) : DeviceApi {

    override suspend fun uploadImage(data: ByteArray, filename: String) {
        // nextInt excludes its upper bound, so the boundary is "SolleTroImg" plus a number from
        // 100000 to 999998, 15 characters in all.
        val boundary = "SolleTroImg" + Random.nextInt(100000, 999999)
        val header = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"$filename\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n"
        // With a 15-character boundary the footer is 4 + 15 + 4 = 23 bytes.
        val footer = "\r\n--$boundary--\r\n"

        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        // The body is built once and sent unchanged on every attempt.
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        data.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + data.size)

        val maxAttempts = 3       // 3 toplam deneme (1 ilk + 2 retry)
        // Every path on the last attempt either returns or throws, so the loop never ends without
        // a result.
        for (attempt in 1..maxAttempts) {
            // Her retry onceden 3 saniye bekle
            if (attempt > 1) {
                println("[UploadImage] Yeniden deneniyor ($attempt/$maxAttempts) - 3s bekleniyor...")
                // The first attempt starts at once, so these waits add at most 2 × 3 s.
                delay(3000)
            }
            try {
                val statement = client.preparePost("$baseUrl/upload_image") {
                    timeout {
                        requestTimeoutMillis = uploadImageTimeout
                    }
                    // Her upload taze baglanti almali
                    headers.append(HttpHeaders.Connection, "close")
                    setBody(ByteArrayContent(
                        body,
                        ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                    ))
                }
                val response = statement.execute()

                if (response.status.isSuccess()) {
                    // HTTP 200 geldi - resmin cihazda oldugunu dogrula
                    if (waitForImageUploadConfirmation(data.size)) {
                        return // Başarılı!
                    }
                    // Confirmation fail + son deneme mi - saf HTTP 200 success verme
                    if (attempt >= maxAttempts) {
                        throw Exception("ESP32 200 OK dondu ancak resim cihazda dogrulanamadi.")
                    }
                    // Onerideki retry dongusune devam
                    continue
                }

                // HTTP 500: resmin yine de cihaza yazilip yazilmadigini kontrol et
                if (response.status.value == 500 && attempt < maxAttempts) {
                    if (waitForImageUploadConfirmation(data.size, maxChecks = 6, delayMs = 500)) {
                        return
                    }
                    continue
                }
                val errorMsg = try { response.body<String>() } catch (e: Exception) { "" }
                throw Exception(if (errorMsg.isBlank()) "HTTP ${response.status.value}" else errorMsg)

            } catch (e: Exception) {
                // Exceptions thrown inside the try land here too, including the unconfirmed-upload
                // and non-success errors, so an error body that mentions for example "reset" is
                // retried like a socket error.
                val errMsg = e.message ?: ""

                if (errMsg.contains("unexpected end of stream", ignoreCase = true)) {
                    // Resmin cihaza yazilip yazilmadigini kontrol et
                    if (waitForImageUploadConfirmation(data.size, maxChecks = 12, delayMs = 600)) {
                        return
                    }
                    if (attempt >= maxAttempts) {
                        throw Exception("ESP32 baglantiyi $maxAttempts kez kesti.\nWiFi sinyal gucunu kontrol edin.")
                    }
                    // Retry et
                    continue
                }

                if (errMsg.contains("timeout", ignoreCase = true)) {
                    if (waitForImageUploadConfirmation(data.size, maxChecks = 12, delayMs = 600)) {
                        return
                    }
                    if (attempt >= maxAttempts) {
                        throw Exception("Baglanti zaman asimi. ESP32 erisilemiyor.\nWiFi baglantisini kontrol edin.")
                    }
                    continue
                }

                // Connection reset, socket hatalari - tekrar dene
                if (errMsg.contains("abort", ignoreCase = true) ||
                    errMsg.contains("reset", ignoreCase = true) ||
                    errMsg.contains("closed", ignoreCase = true) ||
                    errMsg.contains("refused", ignoreCase = true)) {
                    if (attempt < maxAttempts) {
                        continue // Bir sonraki attempt'te devam
                    }
                }

                // Only the message is carried over, so the original exception type and cause are
                // dropped.
                throw Exception(errMsg)
            }
        }
    }

}
