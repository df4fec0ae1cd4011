/*
 * Talks to one device's HTTP API through a Ktor client. Most methods turn one app action into one
 * or more requests against baseUrl, usually with a Connection: close header and a per-request
 * timeout, and many wrap the call in withRetry. Binary uploads such as images, GIFs, slides,
 * firmware chunks and plugin files are sent as single-part multipart/form-data bodies built by
 * hand from a header string, the raw bytes and a closing delimiter. Several flows chain calls: a
 * GIF upload posts the file and then polls gif_status; image uploads poll media_status to confirm
 * the stored size; a firmware update runs precheck, prepare, begin or resume, 4 KB chunks and
 * finish, and reads self_update_status whenever a step fails. baseUrl is read on each request, so
 * setBaseUrl affects the next call, and nowPlayingMutex serializes now-playing and karaoke posts.
 */
package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceLogEntry
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.data.remote.withRetry
import com.solletro.shared.data.remote.ScreenPluginsResponse
import com.solletro.shared.data.remote.WeatherSettings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.random.Random
import kotlin.text.encodeToByteArray
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Implementation of DeviceApi


/**
 * Cihazın HTTP API'sine konuşan istemci.
 */


// Device log requests and friend text / friend letter sends to the device API,
// each run through the shared withRetry helper.

class DeviceApiImpl(
    internal val client: HttpClient
) : DeviceApi {

    /**
     * Every request URL except the one in checkConnection starts with this value. Paths are
     * appended starting with a slash, so the value should hold scheme and host without a trailing
     * slash.
     */
    internal var baseUrl: String = "http://pucks.local"

    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    fun getBaseUrl(): String = baseUrl

    /**
     * Held by sendNowPlayingFull and sendKaraokeLine while they post. From one instance, at most
     * one now_playing or karaoke request is in flight, and later calls wait for the lock.
     */
    private val nowPlayingMutex = Mutex()

    /**
     * With a positive expected size, confirmation needs has_gif and an exact gif_size match. For
     * example, when 48,213 bytes are expected, a report of 48,213 passes and a report of 48,000
     * fails even with has_gif set. With a null, zero or negative size, any one of the four signals
     * is enough.
     */
    private fun hasConfirmedGifUpload(stats: DeviceStats, expectedSizeBytes: Int? = null): Boolean {
        return if (expectedSizeBytes != null && expectedSizeBytes > 0) {
            stats.has_gif && stats.gif_size == expectedSizeBytes
        } else {
            stats.has_gif || stats.gif_size > 0 || stats.current_mode == "MODE_GIF" || stats.gif_playing
        }
    }

    /**
     * Runs up to maxChecks rounds. Each round asks gif_status first, then falls back to device
     * stats checked with hasConfirmedGifUpload, and sleeps delayMs between rounds. Returns true on
     * confirmation and false once every round has passed without it. Throws GifRejectedException
     * as soon as the device reports that the GIF failed.
     */
    private suspend fun waitForGifUploadConfirmation(
        expectedSizeBytes: Int?,
        maxChecks: Int,
        delayMs: Long
    ): Boolean {
        repeat(maxChecks) {
            try {
                // A failed or unparsable status request yields null, so the round still goes on to
                // the stats check below.
                val gifStatus = try {
                    client.get("$baseUrl/api/gif_status") {
                        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                        headers.append(HttpHeaders.Connection, "close")
                    }.body<GifStatusResponse>()
                } catch (e: Exception) {
                    null
                }

                // Only a status with ok set is acted on. Otherwise neither the failure flag nor
                // hasGif is looked at.
                if (gifStatus?.ok == true) {
                    if (gifStatus.gifFailed) {
                        throw GifRejectedException(
                            gifStatus.lastError.takeIf { it.isNotBlank() } ?: "GIF açılamadı."
                        )
                    }

                    // Same size rule as hasConfirmedGifUpload: a null or non-positive expected
                    // size accepts any stored GIF, otherwise gifSize must match exactly.
                    if (gifStatus.hasGif && (expectedSizeBytes == null || expectedSizeBytes <= 0 || gifStatus.gifSize == expectedSizeBytes)) {
                        // Give the device a moment, then make sure it did not reject the GIF after all
                        delay(1500L)

                        // If this second request fails, finalStatus is null and the upload still
                        // counts as confirmed. Only an explicit report with ok and gifFailed turns
                        // it into a rejection.
                        val finalStatus = try {
                            client.get("$baseUrl/api/gif_status") {
                                timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                                headers.append(HttpHeaders.Connection, "close")
                            }.body<GifStatusResponse>()
                        } catch (e: Exception) {
                            null
                        }

                        if (finalStatus?.ok == true && finalStatus.gifFailed) {
                            throw GifRejectedException(
                                finalStatus.lastError.takeIf { it.isNotBlank() } ?: "GIF açılamadı."
                            )
                        }
                        return true
                    }
                }

                // Stats come from /api/ping, falling back to /api/stats
                val stats = try {
                    client.get("$baseUrl/api/ping") {
                        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                        headers.append(HttpHeaders.Connection, "close")
                    }.body<DeviceStats>()
                } catch (e: Exception) {
                    // If this fallback also fails, its exception reaches the generic handler
                    // below, which ends the round with the usual delayMs pause.
                    client.get("$baseUrl/api/stats") {
                        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                        headers.append(HttpHeaders.Connection, "close")
                    }.body<DeviceStats>()
                }

                if (hasConfirmedGifUpload(stats, expectedSizeBytes)) {
                    return true
                }

                // While uploads are in progress, the round waits only 750 ms and return@repeat
                // moves to the next round, skipping the delayMs pause. Each such round still uses
                // up one of maxChecks.
                if (stats.uploads_in_progress) {
                    delay(750L)
                    return@repeat
                }
            } catch (e: GifRejectedException) {
                throw e
            } catch (e: Exception) {
                // Transient failure: keep polling
            }

            delay(delayMs)
        }

        return false
    }

    /**
     * Poll the device's media status until it reports a stored image, optionally
     * matching the expected size.
     */
    private suspend fun waitForImageUploadConfirmation(
        expectedSizeBytes: Int? = null,
        maxChecks: Int = 10,
        delayMs: Long = 500L
        ): Boolean {
        // Each round reads media_status. Request errors and unconfirmed answers both lead to a
        // delayMs wait. With the defaults, the method gives up after about 10 × 500 ms = 5 s plus
        // request time and returns false.
        repeat(maxChecks) {
            try {
                val response = client.get("$baseUrl/api/media_status") {
                    timeout { requestTimeoutMillis = statusTimeout }
                    header(HttpHeaders.Connection, "close")
                }
                val status = response.body<MediaStatusApiResponse>()
                if (status.ok && status.hasImage) {
                    // A null or non-positive expected size accepts any stored image. Otherwise
                    // imageSize must equal the byte count the caller passes, e.g. 52,340 for a
                    // 52,340-byte file.
                    if (expectedSizeBytes == null || expectedSizeBytes <= 0) {
                        return true
                    }
                    if (status.imageSize == expectedSizeBytes) {
                        return true
                    }
                }
            } catch (_: Exception) {
                // Ignore transient polling errors and keep retrying.
            }
            delay(delayMs)
        }
        return false
    }

    /**
     * Uses the ip argument, not baseUrl. /api/ping is tried first, and /api/stats only when ping
     * throws or answers with a non-2xx status. Request errors never leave this method: both
     * failing gives false.
     */
    override suspend fun checkConnection(ip: String): Boolean {
        val isMdns = ip.any { it.isLetter() }
        try {
            val response = client.get("http://$ip/api/ping") {
                timeout { requestTimeoutMillis = pingTimeout(isMdns) }
                header(HttpHeaders.Connection, "close") // Fresh connection each time
            }
            if (response.status.isSuccess()) return true
        } catch (_: Exception) {
            // Fall through to the /api/stats check.
        }

        return try {
            val response = client.get("http://$ip/api/stats") {
                timeout { requestTimeoutMillis = statsTimeout(isMdns) }
                header(HttpHeaders.Connection, "close") // Fresh connection each time
            }
            response.status.isSuccess()
        } catch (_: Exception) {
            false
        }
    }

    // Heartbeat stats: a short retried request, then a single fallback request.
    override suspend fun getHeartbeatStats(): DeviceStats {
        // First tries a quick stats read with an 800 ms timeout, through withRetry with maxRetries
        // 1 and a 150 ms initial delay. If that still fails, one more request with the
        // statsTimeout(false) limit is made, and its failure propagates to the caller.
        return try {
            withRetry(maxRetries = 1, initialDelayMs = 150L) {
                val response = client.get("$baseUrl/api/stats") {
                    timeout { requestTimeoutMillis = 800L } // Heartbeat timeout
                }
                response.body<DeviceStats>()
            }
        } catch (_: Exception) {
            val response = withRetry(maxRetries = 0) {
                client.get("$baseUrl/api/stats") {
                    timeout { requestTimeoutMillis = statsTimeout(false) } // Individual timeout (isMdns=false)
                }
            }
            response.body()
        }
    }

    /**
     * A reply that cannot be decoded as AlarmsResponse throws inside withRetry, the same way a
     * network failure does.
     */
    override suspend fun getAlarms(): AlarmsResponse = withRetry {
        client.get("$baseUrl/get_alarms") {
            timeout { requestTimeoutMillis = DeviceEndpoints.getAlarmsTimeout }
            headers.append(HttpHeaders.Connection, "close")
        }
            .body<AlarmsResponse>()
    }

    /**
     * Saving uses GET on save_alarm. DeviceEndpoints.saveAlarmUrl writes the alarm fields as query
     * parameters, and the response status is not inspected here.
     */
    override suspend fun saveAlarm(alarm: Alarm) {
        withRetry {
            client.get("$baseUrl/save_alarm") {
                timeout { requestTimeoutMillis = DeviceEndpoints.saveAlarmTimeout }
                headers.append(HttpHeaders.Connection, "close")
                // Adds the alarm's fields to the request URL
                url { DeviceEndpoints.saveAlarmUrl(this, alarm) }
            }
        }
    }

    /**
     * Shares the save_alarm endpoint with saveAlarm. Only the query built by
     * setAlarmSystemEnabledUrl differs.
     */
    override suspend fun setAlarmSystemEnabled(enabled: Boolean) {
        withRetry {
            client.get("$baseUrl/save_alarm") {
                timeout { requestTimeoutMillis = DeviceEndpoints.setAlarmSystemEnabledTimeout }
                headers.append(HttpHeaders.Connection, "close")
                // Adds the enabled flag to the request URL
                url { DeviceEndpoints.setAlarmSystemEnabledUrl(this, enabled) }
            }
        }
    }

    /**
     * Reads /api/settings as text and flattens it. The legacy source is fetched and decoded
     * instead when that request fails, when its text is not a JSON object, or when the object is
     * empty. Throws only when the legacy text is not a JSON object either; an empty legacy object
     * comes back as an empty map.
     */
    override suspend fun getSettings(): Map<String, String> {
        // Parses a JSON object into a flat map; primitives keep their content, other values their JSON text
        fun decodeObject(raw: String): Map<String, String>? {
            // Returns null for anything that is not a JSON object, such as an array, a bare number
            // or malformed text. This lets the caller tell unusable text apart from an empty
            // object.
            val objectValue = runCatching {
                Json.parseToJsonElement(raw) as? JsonObject
            }.getOrNull() ?: return null
            // Example: {"name":"Desk","level":3,"extra":{"a":1}} becomes name→Desk, level→3 and
            // extra→{"a":1}. String primitives lose their quotes, while nested values keep their
            // JSON text.
            return objectValue.mapValues { (_, value) ->
                if (value is JsonPrimitive) value.content else value.toString()
            }
        }

        // runCatching turns any failure of the primary fetch, including exhausted retries, into
        // null, so control moves on to the legacy path.
        val primaryRaw = runCatching {
            withRetry {
                val response = client.get("$baseUrl/api/settings") {
                    timeout { requestTimeoutMillis = DeviceEndpoints.getSettingsTimeout }
                    headers.append(HttpHeaders.Connection, "close")
                }
                response.bodyAsText()
            }
        }.getOrNull()

        primaryRaw?.let { decodeObject(it) }?.takeIf { it.isNotEmpty() }?.let { return it }

        // Unlike the primary fetch, a failure here propagates to the caller.
        val legacyRaw = withRetry {
            fetchLegacyRawSettings()
        }

        return decodeObject(legacyRaw)
            ?: throw Exception("Device settings endpoint returned an empty response")
    }

    companion object {
        /**
         * Upper bound in milliseconds that uploadGif passes to waitForGifReady.
         */
        private const val GIF_READY_MAX_WAIT_MS = 30_000L

        // Pause after the prepare request, whether or not it succeeded.
        private const val PREPARE_WAIT_MS = 1200L

        /**
         * Appended directly after baseUrl in resetColors, so it keeps its leading slash.
         */
        private const val RESET_COLORS_PATH = "/reset_colors"
    }

    /**
     * The map is sent as one flat JSON object of strings, e.g. mapOf("tz" to "3") becomes
     * {"tz":"3"}. Encoding happens once, outside withRetry, so every retry posts the same text.
     */
    override suspend fun saveSettings(settings: Map<String, String>) {
        val body = Json.encodeToString(settings)
        withRetry {
        client.post("$baseUrl/api/update_settings") {
            timeout { requestTimeoutMillis = 15_000 }
            header(HttpHeaders.Connection, "close")
            contentType(ContentType.Application.Json)
            setBody(TextContent(body, ContentType.Application.Json))
        }
        }
    }

    /**
     * In-progress states. waitForGifReady keeps polling when a failure flag arrives while the
     * state is one of these.
     */
    private fun GifStatusResponse.isTransient(): Boolean =
        state == "uploading" || state == "uploaded" || state == "validating" ||
        state == "preparing" || state == "low_heap_waiting" || state == "opening"

    /**
     * Any one of the four signals counts as playback. waitForGifReady returns only a status for
     * which this is true.
     */
    private fun GifStatusResponse.isPlaybackSuccess(): Boolean =
        playbackVerified || gifPlaying || gifOpenOk || state == "playing"

    /**
     * Takes the first non-blank of lastError and lastUploadError. Only when both are blank does it
     * fall back to fixed text chosen by state; for unlisted states that text includes the state
     * name.
     */
    private fun GifStatusResponse.bestErrorMessage(): String {
        return lastError
            .ifBlank { lastUploadError }
            .ifBlank {
                when (state) {
                    "low_heap_waiting" -> "ESP32 belle\ufffdi d\ufffd\ufffd\ufffdk. GIF a\ufffdmak i\ufffdin cihaz haz\ufffdrlan\ufffdyor."
                    "failed" -> "GIF a\ufffd\ufffdlamad\ufffd."
                    else -> "GIF durumu ba\ufffdar\ufffds\ufffdz: $state"
                }
            }
    }

    /** Uploads the GIF file, then waits for the device to report whether playback started. */
    override suspend fun uploadGif(data: ByteArray, speed: Int, loopMode: Int): Boolean {
        // Step one posts the file. A result missing any of ok, uploadOk or fileValid becomes a
        // GifRejectedException carrying the device's error text, else its message, else a fixed
        // message.
        val upload = uploadGifFileOnly(data, speed, loopMode)
        if (!upload.ok || !upload.uploadOk || !upload.fileValid) {
            throw GifRejectedException(upload.error.ifBlank { upload.message.ifBlank { "GIF upload failed before decoder validation." } })
        }
        // Step two polls for up to GIF_READY_MAX_WAIT_MS. waitForGifReady either returns a status
        // that passed isPlaybackSuccess or throws, so whenever this method returns, the result is
        // true.
        val status = waitForGifReady(GIF_READY_MAX_WAIT_MS)
        return status.isPlaybackSuccess()
    }

    /**
     * Posts the GIF and reports the device's verdict as a GifUploadHttpResult, without waiting for
     * playback. Non-2xx answers return a failed result at once. Connection-style exceptions are
     * retried, up to three attempts in all. Any other exception is rethrown as a plain Exception
     * carrying only its message.
     */
    override suspend fun uploadGifFileOnly(
        gifData: ByteArray,
        speed: Int,
        loop: Int
    ): GifUploadHttpResult {
        // nextInt excludes its upper bound, so the suffix runs from 100000 to 999998. The same
        // string must appear in the body delimiters and in the Content-Type boundary parameter.
        val boundary = "SolleTroUpld" + Random.nextInt(100000, 999999)

        val preamble =
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"custom.gif\"\r\n" +
            "Content-Type: image/gif\r\n\r\n"
        val epilogue = "\r\n--$boundary--\r\n"

        val preambleBytes = preamble.encodeToByteArray()
        val epilogueBytes = epilogue.encodeToByteArray()
        // The body is the preamble, then the GIF bytes, then the epilogue, each copied right after
        // the previous part. A 50,000-byte GIF gives preamble size + 50,000 + epilogue size bytes,
        // built once and reused on every attempt.
        val multipartBody = ByteArray(preambleBytes.size + gifData.size + epilogueBytes.size)
        preambleBytes.copyInto(multipartBody, 0)
        gifData.copyInto(multipartBody, preambleBytes.size)
        epilogueBytes.copyInto(multipartBody, preambleBytes.size + gifData.size)

        // Zaman aşımı GIF boyutuyla büyür (KB başına 35 ms), 30-75 sn aralığında tutulur.
        val dynamicUploadTimeout = (15000L + (gifData.size / 1024L) * 35L).coerceIn(30000L, 75000L)

        // Bağlantı kopma hatalarında (reset/closed/refused/connect...) 2.5 sn bekleyip
        // en fazla 3 kez yeniden denenir; diğer hatalar hemen fırlatılır.
        val maxAttempts = 3

        for (attempt in 1..maxAttempts) {
            if (attempt > 1) {
                println("[UploadGifFileOnly] Yeniden deneniyor ($attempt/$maxAttempts) - ESP32 toparlanmasi icin 2.5s bekleniyor...")
                delay(2500L)
            }

            try {
                // speed and loop go into the query string as their decimal values.
                val statement = client.preparePost("$baseUrl/upload_gif?speed=$speed&loop=$loop") {
                    // Worked values: a 200 KB GIF gives 15,000 + 200 × 35 = 22,000 ms, which is
                    // raised to the 30,000 ms floor, and a 1,024 KB GIF gives 50,840 ms. From
                    // about 1,715 KB upward, the 75,000 ms cap applies. The size uses integer
                    // division, so a 1,023-byte file counts as 0 KB.
                    timeout { requestTimeoutMillis = dynamicUploadTimeout }
                    headers.append(HttpHeaders.Connection, "close")
                    setBody(
                        ByteArrayContent(
                            bytes = multipartBody,
                            contentType = ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                        )
                    )
                }

                val response = statement.execute()
                // The body is read before the status check so that a failing response can hand its
                // text back as the error.
                val body = response.bodyAsText()

                if (!response.status.isSuccess()) {
                    // HTTP hatası (4xx/5xx) yeniden denenmez; yanıt gövdesi hata olarak döner.
                    return GifUploadHttpResult(
                        ok = false,
                        uploadOk = false,
                        fileValid = false,
                        error = body
                    )
                }

                // Unknown keys are skipped, so extra fields from the device do not break decoding.
                // The plain-text fallback below has fileValid false, so uploadGif rejects it.
                return try {
                    Json { ignoreUnknownKeys = true }.decodeFromString<GifUploadHttpResult>(body)
                } catch (e: Exception) {
                    // Body JSON değilse düz metin mesaj olarak alınır.
                    GifUploadHttpResult(
                        ok = true,
                        uploadOk = true,
                        fileValid = false,
                        message = body
                    )
                }

            } catch (e: Exception) {
                // The exception message is the only signal used to classify the failure. A null
                // message becomes empty and so counts as not retriable.
                val msg = e.message ?: ""
                // Case-insensitive substring checks. For example, "Connection reset by peer"
                // matches both reset and connect, while "Unable to parse" matches none. Because of
                // the bare "connect" entry, any message containing "connection" is retriable.
                val isRetriable = msg.contains("abort", ignoreCase = true) ||
                        msg.contains("reset", ignoreCase = true) ||
                        msg.contains("closed", ignoreCase = true) ||
                        msg.contains("econnreset", ignoreCase = true) ||
                        msg.contains("failed to connect", ignoreCase = true) ||
                        msg.contains("refused", ignoreCase = true) ||
                        msg.contains("connect", ignoreCase = true)

                // A non-matching message, or any failure on the third attempt, throws a plain
                // Exception with the same text, so the original exception type does not reach the
                // caller.
                if (!isRetriable || attempt >= maxAttempts) {
                    throw Exception(msg)
                }
                println("[UploadGifFileOnly] Baglanti kesildi (deneme $attempt): $msg - yeniden deneniyor...")
            }
        }

        throw Exception("Upload failed after $maxAttempts attempts")
    }

    // Polls the GIF status once a second until playback succeeds, the GIF is rejected, or timeoutMs elapses.
    override suspend fun waitForGifReady(timeoutMs: Long): GifStatusResponse {
        // Timing uses wall-clock epoch milliseconds. last holds the latest status that was read,
        // so the timeout message can show its state and best error, or "unknown" when nothing was
        // read.
        val started = Clock.System.now().toEpochMilliseconds()
        var last: GifStatusResponse? = null

        while (true) {
            val elapsed = Clock.System.now().toEpochMilliseconds() - started
            // Checked only at the top of each pass, so the real wait can exceed timeoutMs by one
            // status request plus a one-second pause.
            if (elapsed >= timeoutMs) {
                throw GifRejectedException(
                    "GIF zaman a\ufffd\ufffdm\ufffdna u\ufffdrad\ufffd. Son durum: ${last?.state ?: "unknown"} / ${last?.bestErrorMessage().orEmpty()}",
                )
            }

            // getGifStatus runs its own retries. If it still throws, this pass is skipped and last
            // is left unchanged.
            val status = try {
                getGifStatus()
            } catch (e: Exception) {
                // A failed status request is retried after a short pause.
                delay(1_000)
                continue
            }

            last = status

            if (status.isPlaybackSuccess()) {
                return status
            }

            // Not failed yet, so the loop waits one second. Only a state of "failed" or the
            // gifFailed flag goes on to the checks below.
            if (status.state != "failed" && !status.gifFailed) {
                delay(1_000)
                continue
            }

            // Reached only when gifFailed is set while the state is one of the in-progress values.
            // A state of exactly "failed" is not transient, so it is thrown at once.
            if (status.isTransient()) {
                // A transient failure is retried instead of being reported right away.
                delay(1_000)
                continue
            }

            // Final rejection, carrying the device's own error text when it has one.
            throw GifRejectedException(status.bestErrorMessage())
        }
    }

    /**
     * Posts a JPEG as multipart. A 2xx counts as success only after media_status confirms an image
     * of data.size bytes. HTTP 500, dropped streams and timeouts also lead to a confirmation
     * check, since the file may be stored anyway. Up to three attempts are made, each retry 3 s
     * after the previous one.
     */
    override suspend fun uploadImage(data: ByteArray, filename: String) {
        // nextInt excludes its upper bound, so the boundary is "SolleTroImg" plus a number from
        // 100000 to 999998, 15 characters in all.
        val boundary = "SolleTroImg" + Random.nextInt(100000, 999999)
        // filename is placed into the part header as given, and the part type is image/jpeg
        // whatever bytes are passed.
        val header = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"$filename\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n"
        val footer = "\r\n--$boundary--\r\n"

        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        data.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + data.size)

        val maxAttempts = 3       // 3 toplam deneme (1 ilk + 2 retry)
        for (attempt in 1..maxAttempts) {
            // Her retry onceden 3 saniye bekle
            if (attempt > 1) {
                println("[UploadImage] Yeniden deneniyor ($attempt/$maxAttempts) - 3s bekleniyor...")
                delay(3000)
            }
            try {
                // preparePost with execute yields the response. Only its status, and on error its
                // text, are used.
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

                // A 2xx alone is not enough: media_status must report the stored size. If
                // confirmation fails before the last attempt, the whole upload is retried.
                if (response.status.isSuccess()) {
                    // HTTP 200 geldi - resmin cihazda oldugunu dogrula
                    if (waitForImageUploadConfirmation(data.size)) {
                        return // Başarılı!
                    }
                    // Confirmation fail + son deneme mi - saf HTTP 200 success verme
                    if (attempt >= maxAttempts) {
                        // This exception, like the others thrown in this try, is caught by the
                        // handler below and classified by its message. It matches none of the
                        // keywords, so it is rethrown with the same text.
                        throw Exception("ESP32 200 OK dondu ancak resim cihazda dogrulanamadi.")
                    }
                    // Onerideki retry dongusune devam
                    continue
                }

                // HTTP 500: resmin yine de cihaza yazilip yazilmadigini kontrol et
                if (response.status.value == 500 && attempt < maxAttempts) {
                    // A 500 before the last attempt gets a shorter check, 6 × 500 ms, and the
                    // upload is retried when nothing is confirmed. A 500 on the last attempt falls
                    // through to the error below.
                    if (waitForImageUploadConfirmation(data.size, maxChecks = 6, delayMs = 500)) {
                        return
                    }
                    continue
                }
                // Any other non-2xx status becomes an exception carrying the response text, or
                // "HTTP <code>" when the text is blank or unreadable.
                val errorMsg = try { response.body<String>() } catch (e: Exception) { "" }
                throw Exception(if (errorMsg.isBlank()) "HTTP ${response.status.value}" else errorMsg)

            } catch (e: Exception) {
                // A null message becomes empty, matches none of the cases and ends in a rethrow.
                val errMsg = e.message ?: ""

                // A stream cut during the response gets the longest check, 12 × 600 ms (about 7
                // s), because the file may already be stored; otherwise the upload is retried.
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

                // Timeouts get the same 12 × 600 ms confirmation. The fixed timeout message is
                // thrown only on the last attempt.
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
                    // Reset, abort, closed and refused errors retry without a confirmation check.
                    // On the last attempt they fall through to the rethrow.
                    if (attempt < maxAttempts) {
                        continue // Bir sonraki attempt'te devam
                    }
                }

                // Everything else ends the upload at once, even on the first attempt.
                throw Exception(errMsg)
            }
        }
    }

    /**
     * Checks that the device is ready for a self-update, then uploads the firmware binary.
     */
    override suspend fun uploadFirmware(data: ByteArray, filename: String) {
        // First asks whether the device can self-update. The updater wait below can add up to 20 ×
        // 3 s. The binary is then hashed and handed to the staged chunk upload with no progress
        // callback.
        val precheck = getSelfUpdatePrecheck()
        var last = precheck
        // Polling runs only when precheck is not ok and the updater is missing or invalid. A
        // not-ok answer with a found and valid updater skips straight to the error below, which
        // carries the device's reason.
        if (!precheck.ok && !(precheck.updater_found && precheck.updater_valid)) {
            // The updater component is missing or invalid: ask again every few seconds,
            // stopping as soon as the device reports it is ready. Failed requests keep the last answer.
            val retryWait = 3000L
            val maxAttempts = 20 // ~60 sn
            for (i in 1..maxAttempts) {
                delay(retryWait)
                // A failed request reuses the previous answer, so one bad poll does not discard
                // the known state. The loop stops early once ok is true.
                val again = runCatching { getSelfUpdatePrecheck() }.getOrNull() ?: last
                last = again
                if (again.ok) break
            }
        }
        // The message depends on the last answer: with a found and valid updater it is the
        // device's reason or a default, otherwise it is the fixed updater text.
        if (!last.ok) {
            throw Exception(
                if (last.updater_found && last.updater_valid)
                    last.reason ?: "Device is not ready for firmware update."
                else "Cihazın güncelleme bileşeni (updater) eksik. Cihaz internete bağlıysa " +
                    "bileşen otomatik kurulur; birkaç dakika sonra tekrar deneyin. " +
                    "Sorun sürerse device-maker.example/guncelleme sayfasından kabloyla güncelleyin."
            )
        }
        // The hex SHA-256 is sent with begin and compared against the device status to decide
        // whether an interrupted session can be resumed.
        val sha256 = sha256Hex(data)
        uploadSelfMigrationFirmware(data, filename, sha256, null)
    }

    /**
     * uploadFirmware calls this directly for the first check, so that failure propagates. Its
     * later polls wrap the call in runCatching.
     */
    override suspend fun getSelfUpdatePrecheck(): SelfUpdatePrecheckResponse = withRetry {
        client.get("$baseUrl/api/self_update_precheck") {
            timeout { requestTimeoutMillis = 5_000 }
            headers.append(HttpHeaders.Connection, "close")
        }.body()
    }

    /**
     * Stages the self-migration firmware on the device in chunks and then finishes
     * and commits it. An interrupted session with the same size and sha256 is resumed.
     * A failed attempt is retried from begin; the device session is cancelled unless
     * it can still be resumed.
     */
    override suspend fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: ((phase: Int, progress: Int?, detail: String) -> Unit)?
    ) {
        // Double quotes are removed, e.g. my"fw".bin becomes myfw.bin. A blank or quotes-only name
        // becomes firmware.bin.
        val safeFilename = filename.replace("\"", "").ifBlank { "firmware.bin" }
        val maxAttempts = 3
        // Chunks are 4,096 bytes: a 1,000,000-byte image is 244 full chunks plus a final 576-byte
        // chunk, 245 posts in all, each followed by a 150 ms pause.
        val chunkSize = 4 * 1024
        val chunkDelayMs = 150L

        var attempt = 1
        var lastError: Exception? = null
        // Set just before finish is sent. From then on, a failure is rethrown without cancelling
        // the session or restarting begin, since the device may already be acting on finish.
        var finishStarted = false

        while (true) {
            // A retry of the whole staging waits 5 s and then prepares again. The status check
            // below lets that retry resume a session an earlier attempt left open.
            if (attempt > 1) {
                println("[SelfUpdate] Attempt $attempt/$maxAttempts - waiting 5s before retrying begin...")
                delay(5000)
            }
            try {
                println("[SelfUpdate] Preparing device and initiating begin...")
                // Execution goes on after the fixed pause even when the prepare request fails.
                prepareDeviceForSelfUpdate()

                // A session is resumable only when its state is RECEIVING (any case) and its
                // expected size and sha256 (case-insensitive) match this image. Any other session,
                // or a failed status read, leads to a fresh begin.
                val existingStatus = runCatching { getSelfUpdateStatus() }.getOrNull()
                val resumableStatus = existingStatus?.takeIf {
                    it.state.equals("RECEIVING", ignoreCase = true) &&
                            it.expected_size == data.size.toLong() &&
                            it.sha256.equals(sha256, ignoreCase = true)
                }

                // Fresh start: begin creates the session and the upload starts at offset 0. A
                // failed begin throws to the outer handler.
                var offset = if (resumableStatus == null) {
                    postSelfUpdateBegin(safeFilename, data.size, sha256)
                    onProgress?.invoke(1, 0, "Dosya cihaza aktarılıyor")
                    0
                } else {
                    // written is clamped to 0..data.size. For example, a device reporting 409,600
                    // of 1,000,000 bytes resumes at 409,600, and a negative value restarts at 0.
                    val resumedOffset = resumableStatus.written.coerceIn(0L, data.size.toLong()).toInt()
                    println("[SelfUpdate] Existing interrupted update found. Resuming from $resumedOffset")
                    onProgress?.invoke(1, uploadPercent(resumedOffset, data.size),
                        "Yarım kalan güncelleme devam ediyor")
                    resumedOffset
                }

                var chunkRetries = 0

                // Each pass sends bytes from offset up to end, exclusive. offset moves only after
                // a successful post or to the device's reported written count.
                while (offset < data.size) {
                    val end = minOf(offset + chunkSize, data.size)
                    val chunk = data.copyOfRange(offset, end)

                    try {
                        postSelfUpdateChunk(chunk, offset)
                        offset = end
                        chunkRetries = 0
                        
                        onProgress?.invoke(1, uploadPercent(offset, data.size), "Dosya cihaza aktarılıyor")
                        
                        delay(chunkDelayMs)
                    } catch (e: Exception) {
                        // Waits 1.5 s before asking for status, so the device's written count can
                        // settle.
                        delay(1500)

                        // The device may have stored the chunk even though the request failed.
                        val currentStatus = runCatching { getSelfUpdateStatus() }.getOrNull()
                        if (currentStatus != null && currentStatus.state == "RECEIVING") {
                            val deviceWritten = currentStatus.written.coerceIn(0L, data.size.toLong()).toInt()
                            // The whole chunk is on the device. Upload continues from its count,
                            // which may lie past end, and the consecutive-failure count is reset.
                            if (deviceWritten >= end) {
                                println("[SelfUpdate] Chunk at offset $offset was successfully written on device despite HTTP response failure. Continuing.")
                                offset = deviceWritten
                                chunkRetries = 0
                                onProgress?.invoke(1, uploadPercent(offset, data.size), "Dosya cihaza aktarılıyor")
                                continue
                            }
                            // The device holds at least up to offset but less than end, so upload
                            // resumes from its count; e.g. offset 8,192 with written 8,192 resends
                            // the same chunk. This path continues before the counter below, so it
                            // neither resets nor increments chunkRetries.
                            if (deviceWritten >= offset) {
                                println("[SelfUpdate] Resuming from device written offset: $deviceWritten")
                                offset = deviceWritten
                                onProgress?.invoke(1, uploadPercent(offset, data.size), "Dosya cihaza aktarılıyor")
                                continue
                            }
                        }

                        // Reached when status is unavailable, is not RECEIVING, or reports less
                        // than offset. Counts consecutive failures at the current position.
                        chunkRetries++
                        println("[SelfUpdate] Chunk upload failed at offset $offset (consecutive=$chunkRetries): ${e.message}")
                        
                        val maxConsecutiveChunkRetries = 5
                        // Five consecutive counted failures end this attempt. The outer handler
                        // then decides whether to keep or cancel the session.
                        if (chunkRetries >= maxConsecutiveChunkRetries) {
                            throw Exception("Too many consecutive chunk upload failures at offset $offset: ${e.message}", e)
                        }
                        
                        // A session that has left RECEIVING cannot take chunks, so the attempt
                        // ends. With no status at all, the same chunk is simply sent again.
                        if (currentStatus != null && currentStatus.state != "RECEIVING") {
                            throw Exception("Device update session is no longer active (state=${currentStatus.state}). Cannot resume chunk.", e)
                        }
                    }
                }
                
                // Loop exited when offset reached data.size, meaning last chunk was successful
                println("[SelfUpdate] All chunks written successfully. Finishing upload...")
                // Phase 1 reports the transfer percent. Phase 2, with a null percent, marks the
                // finish step, which reports no percentage.
                onProgress?.invoke(1, 100, "Dosya cihaza aktarılıyor")
                finishStarted = true
                onProgress?.invoke(2, null, "Cihaz güncellemeyi başlatıyor")
                
                // If finish fails but the device state shows it was accepted, that failure is
                // swallowed there. Anything else propagates to the handler below with
                // finishStarted already set.
                postSelfUpdateFinishAndAcceptCommit()
                return
            } catch (e: Exception) {
                // Keeps the latest staging failure for the final throw.
                lastError = e
                println("[SelfUpdate] Staging attempt failed: ${e.message}")

                if (finishStarted) {
                    println("[SelfUpdate] Finish already started. Not cancelling and not retrying full upload.")
                    throw e
                }
                
                // Same resumable test as at the start of an attempt. A failed status read counts
                // as not resumable, which leads to a cancel.
                val currentFailureStatus = runCatching { getSelfUpdateStatus() }.getOrNull()
                val shouldKeepSession = currentFailureStatus != null &&
                    currentFailureStatus.state.equals("RECEIVING", ignoreCase = true) &&
                    currentFailureStatus.expected_size == data.size.toLong() &&
                    currentFailureStatus.sha256.equals(sha256, ignoreCase = true)
                    
                if (shouldKeepSession) {
                    println("[SelfUpdate] Leaving interrupted update session active for resume.")
                } else {
                    // Cancel failures are ignored, and the next attempt's begin runs regardless.
                    runCatching { postSelfUpdateCancel() }
                }
                
                // Three attempts in all; the third failure propagates.
                if (attempt == maxAttempts) {
                    throw lastError ?: Exception("Self migration update failed")
                }
                
                attempt++
            }
        }
    }


    // "Prepare" the device for a self-update via GET /api/control. Wrapped in
    // runCatching so a failed request is ignored.
    private suspend fun prepareDeviceForSelfUpdate() {
        // Sends GET /api/control with an empty urlConfig parameter and 10 s limits. The response
        // is read and discarded whatever its status.
        runCatching {
            client.get("$baseUrl/api/control") {
                timeout { requestTimeoutMillis = 10_000L; connectTimeoutMillis = 10_000L }
                header("Connection", "close")
                url { parameters.append("urlConfig", "") }
            }.body<String>()
        }
        delay(PREPARE_WAIT_MS)
    }

    /**
     * Opens a session with filename, size and sha256 as query parameters and an empty text body. A
     * non-2xx answer throws with the response text, or "HTTP <code>" when that text is blank.
     */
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
            val text = try { resp.body<String>() } catch (e: Exception) { "" }
            val msg = if (text.isNotBlank()) text else "HTTP ${resp.status.value}"
            throw Exception(msg)
        }
    }

    /**
     * Each chunk is wrapped in its own multipart body with a fresh boundary, and the offset query
     * parameter tells the device where the bytes belong. A non-2xx answer throws with the response
     * text, which the chunk loop then checks against the device status.
     */
    private suspend fun postSelfUpdateChunk(chunk: ByteArray, offset: Int) {
        // Build the multipart/form-data body by hand: a single part named
        // "upload" with filename "chunk.bin" holding the raw chunk bytes.
        val boundary = "SolleTroFwChunk${Random.nextInt(100000, 999999)}"
        val partHeader =
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"chunk.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val partFooter = "\r\n--$boundary--\r\n"

        val headerBytes = partHeader.encodeToByteArray()
        val footerBytes = partFooter.encodeToByteArray()
        val body = ByteArray(headerBytes.size + chunk.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        chunk.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + chunk.size)

        val resp = client.post("$baseUrl/api/self_update_chunk") {
            timeout { requestTimeoutMillis = 60_000L; connectTimeoutMillis = 60_000L }
            header("Connection", "close")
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

    /**
     * Asks the device to finish the staged image. Success returns quietly; any other status throws
     * with the response text or "HTTP <code>".
     */
    private suspend fun postSelfUpdateFinish() {
        val response = client.post("$baseUrl/api/self_update_finish") {
            timeout { requestTimeoutMillis = 15_000 }
            header(HttpHeaders.Connection, "close")
            setBody(TextContent("", ContentType.Text.Plain))
        }

        if (response.status.isSuccess()) return

        val errorBody = try {
            response.body<String>()
        } catch (e: Exception) {
            ""
        }
        throw Exception(errorBody.ifBlank { "HTTP ${response.status.value}" })
    }

    /**
     * A failed finish is not taken at face value. After 1.5 s, the device status decides whether
     * it already committed, still holds the full image, or really failed.
     */
    private suspend fun postSelfUpdateFinishAndAcceptCommit() {
        try {
            postSelfUpdateFinish()
        } catch (finishError: Exception) {
            println("[SelfUpdate] Finish response failed, checking device state before retry/cancel: ${finishError.message}")

            // Give the device a moment before asking for its update state.
            delay(1500)
            val status = runCatching { getSelfUpdateStatus() }.getOrNull()
            // No status at all: a connection-style finish error is read as the device having gone
            // to the updater and counts as success, while any other error is rethrown.
            if (status == null) {
                if (isLikelyCommitConnectionError(finishError)) {
                    println("[SelfUpdate] Device unreachable after finish; assuming updater reboot started.")
                    return
                }
                throw finishError
            }

            // Upper-cased so that the state comparisons below ignore case.
            val state = status.state.uppercase()
            // Any of these later states, or any of the active, complete or last_update_ok flags,
            // means the finish was accepted.
            val alreadyCommitted =
                state == "STAGED_READY" ||
                state == "BOOT_REQUESTED_UPDATER" ||
                state == "UPDATER_RUNNING" ||
                state == "APP0_REWRITTEN" ||
                state == "BOOT_REQUESTED_MAIN" ||
                state == "FILESYSTEM_RESTORED" ||
                state == "COMPLETE" ||
                status.active ||
                status.complete ||
                status.last_update_ok

            if (alreadyCommitted) {
                println("[SelfUpdate] Finish was accepted by device. State=$state")
                return
            }

            // Only re-send finish when the whole firmware image is still staged.
            if (state == "RECEIVING" && status.written >= status.expected_size && status.expected_size > 0) {
                // Retries only when every expected byte is still staged and expected_size is
                // positive, e.g. written 1,000,000 of 1,000,000. One more finish is sent, and its
                // failure propagates.
                println("[SelfUpdate] Device still has full firmware staged. Retrying finish only.")
                postSelfUpdateFinish()
                return
            }

            // Anything else, such as a RECEIVING session that is missing bytes, keeps the original
            // finish error.
            throw finishError
        }
    }

    /**
     * The response status is not checked; only an exception from the client counts as failure
     * here.
     */
    private suspend fun postSelfUpdateCancel() {
        client.post("$baseUrl/api/self_update_cancel") {
            timeout { requestTimeoutMillis = 15_000 }
            header(HttpHeaders.Connection, "close")
            setBody(TextContent("", ContentType.Text.Plain))
        }
    }

    // Posts the RAW565 image as multipart form data, up to three attempts, and asks the device
    // to confirm that the image arrived.
    override suspend fun uploadImageRaw565(data: ByteArray) {
        // Same hand-built multipart layout as uploadImage, but with an octet-stream part. Up to
        // three attempts run 2 s apart, and a 2xx counts only after media_status confirms
        // data.size bytes.
        val boundary = "SolleTroRaw${Random.nextInt(100000, 999999)}"
        val header = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"custom.raw565\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val footer = "\r\n--$boundary--\r\n"
        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        val bodyBytes = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(bodyBytes, destinationOffset = 0)
        data.copyInto(bodyBytes, destinationOffset = headerBytes.size)
        footerBytes.copyInto(bodyBytes, destinationOffset = headerBytes.size + data.size)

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
                    // If confirmation fails on attempt 1 or 2, the loop moves to the next attempt
                    // without throwing.
                    if (waitForImageUploadConfirmation(expectedSizeBytes = data.size)) {
                        return
                    }
                    if (attempt >= 3) {
                        throw Exception("ESP32 200 OK dondu ancak RAW resim cihazda dogrulanamadi.")
                    }
                } else {
                    // This exception is caught by the handler below and rethrown at once unless
                    // its text contains one of the retry keywords.
                    val errorMessage = try { response.body<String>() } catch(e: Exception) { "" }
                    throw Exception(errorMessage.ifBlank { "HTTP ${response.status.value}" })
                }
            } catch (e: Exception) {
                // Message keywords decide whether to retry. A null message is not retryable.
                val isRetryable = e.message?.contains("unexpected end of stream", ignoreCase = true) == true ||
                    e.message?.contains("timeout", ignoreCase = true) == true ||
                    e.message?.contains("abort", ignoreCase = true) == true ||
                    e.message?.contains("reset", ignoreCase = true) == true ||
                    e.message?.contains("closed", ignoreCase = true) == true

                // A dropped connection may still have delivered the image, so check before retrying.
                if (attempt < 3 && isRetryable) {
                    // Checks for 8 × 600 ms, about 5 s, before a retry. Skipped on the last
                    // attempt, where the error is rethrown.
                    if (waitForImageUploadConfirmation(expectedSizeBytes = data.size, maxChecks = 8, delayMs = 600)) {
                        return
                    }
                }
                if (attempt >= 3 || !isRetryable) {
                    throw e
                }
            }
        }
    }

    /**
     * Public form of postSelfUpdateCancel with withRetry around it.
     */
    override suspend fun cancelSelfUpdate() {
        withRetry { postSelfUpdateCancel() }
    }

    /**
     * Posts an empty body and decodes the update status the device returns.
     */
    override suspend fun recoverSelfUpdate(): SelfUpdateStatusResponse = withRetry {
        client.post("$baseUrl/api/self_update_recover") {
            timeout { requestTimeoutMillis = 10_000L }
            header(HttpHeaders.Connection, "close")
            setBody(TextContent("", ContentType.Text.Plain))
        }.body()
    }

    /**
     * Short 2 s status read used throughout the self-update flow, mostly inside runCatching so
     * that a failed read becomes null.
     */
    override suspend fun getSelfUpdateStatus(): SelfUpdateStatusResponse = withRetry {
        client.get("$baseUrl/api/self_update_status") {
            timeout { requestTimeoutMillis = 2_000L }
            header(HttpHeaders.Connection, "close")
        }.body()
    }

    /**
     * Posts album art as multipart. mediaKey becomes a query parameter and is left out entirely
     * when null.
     */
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
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body, 0)
        data.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + data.size)

        // A non-2xx status throws inside withRetry, so it is handled like a network error. The
        // body array is built once and reused on each try.
        withRetry(2, 500L) {
            val response = client.post("$baseUrl/upload_now_playing_art") {
                url { mediaKey?.let { parameters.append("mediaKey", it) } }
                timeout { requestTimeoutMillis = 5_000L }
                header(HttpHeaders.Connection, "close")
                setBody(ByteArrayContent(body, ContentType.MultiPart.FormData.withParameter("boundary", boundary)))
            }
            if (!response.status.isSuccess()) {
                throw Exception("NowPlaying art yuklenemedi: HTTP ${response.status.value}")
            }
        }
    }

    /**
     * Single attempt with a 3 s limit and no withRetry. A non-2xx status throws with its code.
     */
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

        val response = client.post("$baseUrl/upload_notif_icon") {
            timeout { requestTimeoutMillis = 3_000L }
            header(HttpHeaders.Connection, "close")
            setBody(ByteArrayContent(body, ContentType.MultiPart.FormData.withParameter("boundary", boundary)))
        }
        if (!response.status.isSuccess()) {
            throw Exception("Notif icon yuklenemedi: HTTP ${response.status.value}")
        }
    }


    /**
     * Boundary and body are built once, outside withRetry, so every retry sends identical bytes.
     */
    override suspend fun uploadDrawing(data: ByteArray) {
        // Boundary is "SolleTroDr" plus a random number from 100000 to 999999 exclusive, such as
        // SolleTroDr483920; it must match the Content-Type parameter below.
        val boundary = "SolleTroDr" + Random.nextInt(100000, 999999)
        val header = "--$boundary\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"drawing.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"
        val footer = "\r\n--$boundary--\r\n"

        val headerBytes = header.encodeToByteArray()
        val footerBytes = footer.encodeToByteArray()
        val body = ByteArray(headerBytes.size + data.size + footerBytes.size)
        headerBytes.copyInto(body)
        data.copyInto(body, destinationOffset = headerBytes.size)
        footerBytes.copyInto(body, destinationOffset = headerBytes.size + data.size)

        withRetry {
            val response = client.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl/upload_drawing")
                timeout { requestTimeoutMillis = 30_000 }
                header(HttpHeaders.Connection, "close")
                setBody(
                    ByteArrayContent(
                        body,
                        ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                    )
                )
            }.execute()

            // A non-2xx status throws with the device's text inside withRetry, so it goes through
            // the same retry handling as network errors.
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

    /**
     * Message keywords for errors that look like a lost connection. For example, "Socket timeout
     * has expired" and "Connection refused" match, while "Read timed out" does not, because it
     * lacks the word timeout and the word connection.
     */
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

    /**
     * No timeout, header or status check is set here, so the client's defaults apply and only a
     * thrown exception signals failure.
     */
    override suspend fun initiatePairing() {
        client.get("$baseUrl/initiate_pairing")
    }

    /**
     * Decodes the pairing reply directly, without withRetry or a per-request timeout.
     */
    override suspend fun getPairingCode(): PairingResponse {
        return client.get("$baseUrl/pair").body()
    }

    // Falls back to /api/data when /api/stats fails or cannot be parsed.
    override suspend fun getDeviceStats(): DeviceStats = withRetry {
        // The fallback sits inside withRetry, so each retry starts again with /api/stats.
        // withRetry sees an exception only when both requests in a pass fail.
        try {
            val response = client.prepareRequest {
                method = HttpMethod.Get
                url("$baseUrl/api/stats")
                timeout { requestTimeoutMillis = 5_000 }
                header(HttpHeaders.Connection, "close")
            }.execute()
            response.body<DeviceStats>()
        } catch (e: Exception) {
            val response = client.prepareRequest {
                method = HttpMethod.Get
                url("$baseUrl/api/data")
                timeout { requestTimeoutMillis = 5_000 }
                header(HttpHeaders.Connection, "close")
            }.execute()
            response.body<DeviceStats>()
        }
    }

	/**
	 * Every limit is 1.5 s. A blank or "absolute" mode sends btn=<action>, and any other mode
	 * sends action and mode. For example, ("next", "") gives ?btn=next and ("volume", "up") gives
	 * ?action=volume&mode=up.
	 */
	override suspend fun sendRemoteControlCommand(action: String, mode: String) {
		withRetry {
			client.get("$baseUrl/api/control") {
				timeout {
					val ms = 1_500L
					requestTimeoutMillis = ms
					socketTimeoutMillis = ms
					connectTimeoutMillis = ms
				}
				headers.append(HttpHeaders.Connection, "close")
				url {
					val safeAction = action.trim()
					val safeMode = mode.trim()
					// Both values are trimmed first, so a mode of "  " counts as empty.
					if (safeMode.equals("absolute", ignoreCase = true) || safeMode.isEmpty()) {
						parameters.append("btn", safeAction)
					} else {
						parameters.append("action", safeAction)
						parameters.append("mode", safeMode)
					}
				}
			}
		}
	}

	/**
	 * Only the exact code "en" selects the en table. Any other value, including "EN" or "de",
	 * uploads the tr table.
	 */
	override suspend fun uploadLangFile(langCode: String) {
		// Basit, yerel olarak gömülü gün adı dizileri
		val json = if (langCode == "en") "{\"code\":\"en\",\"apiLang\":\"en\",\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"]}"
		else "{\"code\":\"tr\",\"apiLang\":\"tr\",\"days\":[\"Paz\",\"Pzt\",\"Sal\",\"Car\",\"Per\",\"Cum\",\"Cts\"]}"

		withRetry {
			client.post("$baseUrl/api/upload_lang") {
				timeout {
					val ms = 3_000L
					requestTimeoutMillis = ms
					socketTimeoutMillis = ms
					connectTimeoutMillis = ms
				}
				headers.append(HttpHeaders.Connection, "close")
				setBody(TextContent(json, ContentType.Application.Json))
			}
		}
	}

	/**
	 * Prefers the raw565 endpoint and falls back to /screenshot only when that request throws or
	 * answers 404. The whole sequence sits inside withRetry, so an error from either path starts
	 * it over.
	 */
	override suspend fun getScreenshot(): ByteArray {
		return withRetry {
			// Try RAW565 first
			val rawResponse = try {
				client.get("$baseUrl/api/screenshot_raw565") {
					timeout {
			val ms = 4_000L
						requestTimeoutMillis = ms
						socketTimeoutMillis = ms
						connectTimeoutMillis = ms
					}
					headers.append(HttpHeaders.Connection, "close")
				}
			} catch (e: Exception) {
				null
			}

			if (rawResponse != null) {
				val status = rawResponse.status
				val contentType = rawResponse.headers[HttpHeaders.ContentType] ?: ""
				val jsonLike = contentType.contains("json", ignoreCase = true)
				// A JSON content type signals an error object even with a 2xx status, so such
				// replies are never returned as image bytes.
				if (status.isSuccess() && !jsonLike) {
					val bytes = rawResponse.body<ByteArray>()
					println("[Screenshot] Received RAW565 ${bytes.size} bytes (status=${status.value}, ctype=$contentType)")
					return@withRetry bytes
				}
				// If 404 for raw endpoint, fall back to /screenshot; otherwise surface error
				if (status.value != 404) {
					// Any status other than 404, including a 2xx with JSON content, ends here with
					// a message built from the body.
					val body = runCatching { rawResponse.bodyAsText() }.getOrDefault("")
					println("[Screenshot] raw565 error status=${status.value} body=$body")
					throw Exception(screenshotErrorMessage(status.value, body))
				}
			}

			// Fallback endpoint
			val fallback = client.get("$baseUrl/screenshot") {
				timeout {
					val ms = 3_000L
					requestTimeoutMillis = ms
					socketTimeoutMillis = ms
					connectTimeoutMillis = ms
				}
				headers.append(HttpHeaders.Connection, "close")
			}
			// The fallback follows the same rule, where non-2xx or JSON content means an error,
			// and there is no further fallback.
			val fallbackContentType = fallback.headers[HttpHeaders.ContentType] ?: ""
			if (!fallback.status.isSuccess() || fallbackContentType.contains("json", ignoreCase = true)) {
				val errBody = runCatching { fallback.bodyAsText() }.getOrDefault("")
				throw Exception(screenshotErrorMessage(fallback.status.value, errBody))
			}
			val bytes = fallback.body<ByteArray>()
			// Logs the first four bytes as uppercase hex pairs separated by spaces. The bytes are
			// returned unchanged in either branch.
			if (bytes.size >= 4) {
				val header = bytes.take(4).joinToString(" ") { "%02X".format(it) }
				println("[Screenshot] Received ${bytes.size} bytes, header: $header")
			} else {
				println("[Screenshot] Received only ${bytes.size} bytes!")
			}
			bytes
		}
	}


    // Builds a user-facing (Turkish) message for a failed screenshot request from the device's response body.
    private fun screenshotErrorMessage(statusCode: Int, body: String): String {
        // Order matters: the two known error codes are matched as substrings first, then an
        // "error" string field is pulled from the body, and only after that is the bare status
        // code used.
        if (body.contains("during_gif", ignoreCase = true)) {
            return "GIF oynatılırken ekran görüntüsü alınamaz. Önce saat/başka bir ekrana geçip tekrar deneyin."
        }
        if (body.contains("not_ready", ignoreCase = true)) {
            return "Ekran görüntüsü henüz hazır değil. Birkaç saniye sonra tekrar deneyin."
        }
        // For example, the body {"ok":false,"error":"busy"} yields "busy". A blank value, or a
        // body without the field, falls through to the HTTP code text.
        val errMatch = Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(body)
        val serverMsg = errMatch?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
        if (serverMsg != null) {
            return "Ekran görüntüsü alınamadı: $serverMsg"
        }
        return "Ekran görüntüsü alınamadı (HTTP $statusCode)."
    }

    /**
     * The clock face id goes into the query as a number. The 45 s limit applies to each request
     * inside withRetry.
     */
    override suspend fun resetColors(clockFaceId: Int) {
        withRetry {
            client.get("$baseUrl$RESET_COLORS_PATH?clock_face=$clockFaceId") {
                timeout { requestTimeoutMillis = 45_000 }
                headers.append(HttpHeaders.Connection, "close")
            }
        }
    }

    /**
     * Uploads one slideshow image whose filename carries slot and variant. For example, index 4
     * with variant "HQ" posts slide_hq_4.jpg with ?index=4&variant=hq, and any other variant posts
     * slide_4.jpg.
     */
    override suspend fun uploadSlide(data: ByteArray, index: Int, variant: String) {
        // Hand-built multipart body: part header, raw JPEG bytes, closing boundary.
        val boundary = "SolleTroSlide${Random.nextInt(100000, 999999)}"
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
        val totalBody = ByteArray(prefixBytes.size + data.size + suffixBytes.size)
        prefixBytes.copyInto(totalBody, 0)
        data.copyInto(totalBody, prefixBytes.size)
        suffixBytes.copyInto(totalBody, prefixBytes.size + data.size)

        // Three attempts in all, with a 2.5 s wait before each retry.
        val maxRetries = 3
        // Set only by the stream-cut case, so after a stream cut on the final attempt this message
        // is what gets thrown below.
        var lastError: Exception? = null

        // Yeniden deneme kuralları:
        // - "unexpected end of stream": yeniden dener.
        // - Zaman aşımı: hemen hata fırlatır.
        // - abort / reset / closed / econnreset: son deneme değilse yeniden dener.
        // - HTTP 500: son deneme değilse yeniden dener.
        for (attempt in 1..maxRetries) {
            if (attempt > 1) {
                println("[UploadSlide] Yeniden deneniyor ($attempt/$maxRetries) - ESP32 toparlanmasi icin 2.5s bekleniyor...")
                delay(2500)
            }
            try {
                // Timeout values come from uploadSlideResponseConfig. The body array is reused on
                // every attempt.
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

                // Other errors, and a 500 on the last attempt, throw here and then pass through
                // the handler below, where their message is classified like any other exception.
                val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
                throw Exception(errorBody.ifBlank { "HTTP ${response.status.value}" })

            } catch (e: Exception) {
                val msg = e.message ?: ""
                // This case continues even on the last attempt. The loop then ends and lastError
                // is thrown below.
                if (msg.contains("unexpected end of stream", ignoreCase = true)) {
                    println("[UploadSlide] 'Unexpected end of stream' (deneme $attempt) - ESP32'nin toparlanmasi bekleniyor...")
                    lastError = Exception("ESP32 baglantiyi beklenmedik sekilde kapatti. Yeniden deneniyor...")
                    continue
                }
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
        // Reached only when the loop runs out, which happens when the final attempt ended with a
        // stream cut.
        throw lastError ?: Exception("Slide $index yuklenemedi ($maxRetries deneme basarisiz)")
    }

    /**
     * Booleans are sent as 1 and 0, e.g. shuffle true with scaleUp false gives
     * "shuffle":1,"scaleUp":0. The map is passed straight to setBody, so its JSON form depends on
     * the client's content negotiation setup.
     */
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

    /**
     * Uses GET. A 404 counts as nothing left to delete, and other non-2xx statuses throw inside
     * withRetry.
     */
    override suspend fun deleteMedia() {
        withRetry {
            val response = client.get("$baseUrl/delete_media") {
                timeout { requestTimeoutMillis = 30_000 }
                header(HttpHeaders.Connection, "close")
            }
            if (!response.status.isSuccess() && response.status.value != 404) {
                throw Exception("Medya silinemedi: HTTP ${response.status.value}")
            }
        }
    }

    /**
     * Single attempt with no withRetry; any non-2xx status throws.
     */
    override suspend fun factoryReset() {
        val response = client.post("$baseUrl/api/factory_reset") {
            timeout { requestTimeoutMillis = 30_000 }
            header(HttpHeaders.Connection, "close")
        }
        if (!response.status.isSuccess()) {
            throw Exception("Cihaz sifirlanamadi: HTTP ${response.status.value}")
        }
    }

    /**
     * Encoded once with the DeviceSettings serializer, so each retry posts the same text. The
     * response status is not checked.
     */
    override suspend fun saveDeviceSettings(settings: DeviceSettings) {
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

    /**
     * Clamped to 0..255, e.g. 300 sends 255 and -5 sends 0.
     */
    override suspend fun setBrightness(value: Int) {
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

    override suspend fun getWeatherSettings(): WeatherSettings = withRetry {
        client.get("$baseUrl/api/weather_settings") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.weatherSettingsTimeout }
            header(HttpHeaders.Connection, "close")
        }.body()
    }

    override suspend fun saveWeatherSettings(settings: WeatherSettings) {
        // Backslashes first, then quotes, so the city stays one JSON string value
        val escapedCity = settings.weatherCity.replace("\\", "\\\\").replace("\"", "\\\"")
        // Only weatherCity is escaped and quoted. Every other field is written in its string form
        // without quotes, so those values must print as JSON numbers or booleans.
        val jsonBody = "{\"weatherCity\":\"" + escapedCity +
            "\",\"weather_unit\":" + settings.weather_unit +
            ",\"weather_show_humidity\":" + settings.weather_show_humidity +
            ",\"weather_show_wind\":" + settings.weather_show_wind +
            ",\"weather_show_feels_like\":" + settings.weather_show_feels_like +
            ",\"mode_weather\":" + settings.mode_weather +
            ",\"weather_display_mode\":" + settings.weather_display_mode +
            ",\"weather_theme\":" + settings.weather_theme + "}"

        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout { requestTimeoutMillis = PlatformHttpConfig.saveWeatherSettingsTimeout }
                header(HttpHeaders.Connection, "close")
                setBody(TextContent(jsonBody, ContentType.Application.Json))
            }
        }
    }

    /**
     * jsonConfig is posted as the body unchanged, and the response status is not checked.
     */
    override suspend fun uploadCustomClock(jsonConfig: String) {
        withRetry {
            client.post("$baseUrl/upload-custom-clock") {
                timeout { requestTimeoutMillis = PlatformHttpConfig.uploadCustomClockTimeout }
                header(HttpHeaders.Connection, "close")
                setBody(TextContent(jsonConfig, ContentType.Application.Json))
            }
        }
    }

    override suspend fun getDeviceInfo(): DeviceInfoResponse = withRetry {
        client.get("$baseUrl/api/device_info") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.deviceInfoTimeout }
            header(HttpHeaders.Connection, "close")
        }.body()
    }

    /**
     * Reports the HTTP outcome as a Boolean instead of throwing on a non-2xx status. enabled
     * appears in the query as true or false.
     */
    override suspend fun setRaw565SwapBytes(enabled: Boolean): Boolean = withRetry {
        val response = client.post("$baseUrl/api/debug/raw565_swap?enabled=$enabled") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.raw565SwapTimeout }
            header(HttpHeaders.Connection, "close")
        }
        response.status.isSuccess()
    }

    /**
     * Same pattern as setRaw565SwapBytes, for the JPEG path.
     */
    override suspend fun setJpegSwapBytes(enabled: Boolean): Boolean = withRetry {
        val response = client.post("$baseUrl/api/debug/jpeg_swap?enabled=$enabled") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.jpegSwapTimeout }
            header(HttpHeaders.Connection, "close")
        }
        response.status.isSuccess()
    }

    /**
     * Default faces are synthesized from defaultCount, and downloaded faces are mapped from the
     * manifest entries. A face is marked active when both its source and id match the manifest's
     * active entry.
     */
    override suspend fun getInstalledClockFaces(): List<InstalledClockFace> {
        val manifest = withRetry { client.get("$baseUrl/api/clock_faces").body<ClockFacesApiResponse>() }
        // A manifest with ok false yields an empty list instead of an error.
        if (!manifest.ok) return emptyList()

        // Blank values fall back to default and default_1, so with no active face reported the
        // first default slot is marked active.
        val activeSource = manifest.active.source.ifBlank { "default" }
        val activeId = manifest.active.id.ifBlank { "default_1" }

        return buildList {
            // defaultCount 3 gives default_1 to default_3, named Clock 1 to Clock 3. A count of
            // zero or below gives none.
            addAll((1..manifest.defaultCount.coerceAtLeast(0)).map { slot ->
                val id = "default_$slot"
                InstalledClockFace(
                    id = id,
                    name = "Clock $slot",
                    source = "default",
                    isActive = activeSource == "default" && activeId == id
                )
            })

            // A blank name is derived from the id, e.g. downloaded_night_sky becomes "night sky".
            // A preview URL is set only when hasPreview is true.
            addAll(manifest.downloaded.map { clockFace ->
                InstalledClockFace(
                    id = clockFace.id,
                    name = clockFace.name.ifBlank { clockFace.id.removePrefix("downloaded_").replace('_', ' ') },
                    version = clockFace.version,
                    author = clockFace.author,
                    source = "downloaded",
                    previewUrl = if (clockFace.hasPreview) "$baseUrl/api/clock_faces/preview?id=${clockFace.id}" else null,
                    configPath = "/clock_faces/${clockFace.id}/config.json",
                    isActive = activeSource == "downloaded" && activeId == clockFace.id
                )
            })
        }
    }

    /**
     * Installs the config first, then uploads the preview when the preview bytes are non-empty.
     * Returns true or throws, never false.
     */
    override suspend fun installClockFace(id: String, configJson: String, previewBytes: ByteArray?): Boolean {
        withRetry {
            val response = client.post("$baseUrl/api/clock_faces/install") {
                // The empty block sets no limit of its own here.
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
                throw Exception(message.ifBlank { "HTTP ${response.status.value}" })
            }
        }

        if (previewBytes != null && previewBytes.isNotEmpty()) {
            uploadClockFacePreview(id, previewBytes)
        }
        return true
    }

    /**
     * Hand-built multipart with a JPEG part. A non-2xx answer throws with the device's text inside
     * withRetry.
     */
    private suspend fun uploadClockFacePreview(id: String, previewBytes: ByteArray) {
        val boundary = "SolleTroClockPreview${Random.nextInt(100000, 999999)}"
        // Single-part multipart/form-data body built by hand
        val partHeader = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"preview.jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n"
        val partFooter = "\r\n--$boundary--\r\n"
        val headerBytes = partHeader.encodeToByteArray()
        val footerBytes = partFooter.encodeToByteArray()
        val body = ByteArray(headerBytes.size + previewBytes.size + footerBytes.size)
        headerBytes.copyInto(body)
        previewBytes.copyInto(body, headerBytes.size)
        footerBytes.copyInto(body, headerBytes.size + previewBytes.size)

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

    // ── Clock face mutations ──────────────────────────────────────────────────

    override suspend fun deleteClockFace(id: String): Boolean {
        // The method returns true whenever it returns; failures surface as exceptions.
        withRetry {
            val deleteResponse = client.post(baseUrl + "/api/clock_faces/delete") {
                timeout { requestTimeoutMillis = 10_000 }
                header(HttpHeaders.Connection, "close")
                url { parameters.append("id", id) }
            }
            // A clock face that is already gone counts as deleted.
            if (!deleteResponse.status.isSuccess() && deleteResponse.status.value != 404) {
                val errorBody = try { deleteResponse.body<String>() } catch (e: Exception) { "" }
                throw Exception(errorBody.ifBlank { "HTTP ${deleteResponse.status.value}" })
            }
        }
        return true
    }

    /**
     * Unlike most calls, both an exception and a non-2xx status come back as false, with no
     * withRetry.
     */
    override suspend fun focusPluginScreen(pluginId: String): Boolean = try {
        val response = client.get(baseUrl + "/api/plugin/focus") {
            timeout { requestTimeoutMillis = 10_000 }
            header(HttpHeaders.Connection, "close")
            url { parameters.append("id", pluginId) }
        }
        response.status.isSuccess()
    } catch (_: Exception) { false }

    /**
     * Returns true or throws with the device's text.
     */
    override suspend fun activateClockFace(id: String): Boolean {
        withRetry {
            val response = client.post(baseUrl + "/api/clock_faces/activate") {
                timeout { requestTimeoutMillis = 10_000 }
                header(HttpHeaders.Connection, "close")
                url { parameters.append("id", id) }
            }
            if (!response.status.isSuccess()) {
                val errorBody = try { response.body<String>() } catch (e: Exception) { "" }
                throw Exception(errorBody.ifBlank { "HTTP ${response.status.value}" })
            }
        }
        return true
    }

    // Escapes backslashes and double quotes for embedding in a quoted theme string.
    private fun escapeForTheme(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    // --- Clock Faces ---

    override suspend fun setClockFaceTheme(id: String, bg: String, color: String) {
        // All three values are escaped and quoted into the body. A non-2xx status throws with the
        // code only, not the response text.
        withRetry {
            val response = client.post("$baseUrl/api/clock_faces/settings") {
                timeout { requestTimeoutMillis = 10_000 }
                headers.append("Connection", "close")
                setBody(TextContent(
                    """{"id":"${escapeForTheme(id)}","bg":"${escapeForTheme(bg)}","color":"${escapeForTheme(color)}"}""",
                    ContentType.Application.Json
                ))
            }
            if (!response.status.isSuccess()) {
                throw Exception("HTTP ${response.status.value}")
            }
        }
    }

    /**
     * The list is decoded directly from the response. A decoding error is thrown inside withRetry.
     */
    override suspend fun getScreenPlugins(): ScreenPluginsResponse = withRetry {
        val response = client.get("$baseUrl/list_screen_plugins") {
            timeout { requestTimeoutMillis = 10_000 }
            headers.append("Connection", "close")
        }
        response.body<ScreenPluginsResponse>()
    }

    /**
     * Shared by the four plugin upload methods. Wraps the file in a multipart part with the given
     * filename and content type, posts it with id in the query, and throws with the device's text
     * on a non-2xx status.
     */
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
        // ByteArray plus builds new arrays in order: header, data, footer.
        val multipartBody = multipartHeader.encodeToByteArray() + data + multipartFooter.encodeToByteArray()

        withRetry {
            val response = client.post("$baseUrl/$endpoint?id=$id") {
                timeout { requestTimeoutMillis = 60_000 }
                headers.append("Connection", "close")
                setBody(ByteArrayContent(
                    multipartBody,
                    ContentType.MultiPart.FormData.withParameter("boundary", boundary)
                ))
            }
            if (!response.status.isSuccess()) {
                val body = try { response.body<String>() } catch (_: Exception) { "" }
                throw Exception(body.ifBlank { "HTTP ${response.status.value}" })
            }
        }
    }

    /**
     * Manifest, schema, preview and render each go to their own endpoint under a fixed filename
     * and content type.
     */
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

    /**
     * Two checks: a non-2xx status throws, and so does a 2xx whose body contains "ok":false,
     * written with either no space or one space after the colon.
     */
    override suspend fun activateScreenPlugin(pluginId: String) = withRetry {
        val response = client.get("$baseUrl/activate_screen_plugin") {
            timeout { requestTimeoutMillis = 5_000 }
            headers.append(HttpHeaders.Connection, "close")
            url { parameters.append("id", pluginId) }
        }
        if (!response.status.isSuccess()) {
            throw Exception("Plugin aktive edilemedi: HTTP ${response.status.value}")
        }
        // Başarılı HTTP yanıtında bile cihaz gövdede "ok":false ile isteği reddedebilir.
        val body = try { response.body<String>() } catch (_: Exception) { "" }
        val rejected = body.contains("\"ok\":false") || body.contains("\"ok\": false")
        if (rejected) {
            // The max_active_reached code gets its own message, and any other rejection uses a
            // generic one.
            val isMax = body.contains("max_active_reached")
            if (isMax) {
                // Aynı anda aktif olabilecek eklenti sınırı dolu.
                throw Exception("En fazla 3 ekran eklentisi aynı anda aktif olabilir. Yeni birini açmak için önce aktif bir eklentiyi kapatın.")
            } else {
                throw Exception("Plugin aktive edilemedi (cihaz reddetti).")
            }
        }
    }

    override suspend fun deleteScreenPlugin(pluginId: String) = withRetry {
        val response = client.post("$baseUrl/delete_screen_plugin") {
            timeout { requestTimeoutMillis = 5_000 }
            headers.append(HttpHeaders.Connection, "close")
            url { parameters.append("id", pluginId) }
        }
        // 404 = zaten yok — kabul. 2xx = silindi. Diğer durumlar exception.
        if (!response.status.isSuccess() && response.status.value != 404) {
            throw Exception("Plugin silinemedi: HTTP ${response.status.value}")
        }
        Unit
    }

    /**
     * Any failure, including exhausted retries or a body that is not a flat string map, returns an
     * empty map.
     */
    override suspend fun getPluginSettings(pluginId: String): Map<String, String> = try {
        withRetry {
            val response = client.get("$baseUrl/get_plugin_settings") {
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
                url { parameters.append("id", pluginId) }
            }
            response.body<Map<String, String>>()
        }
    } catch (_: Exception) { emptyMap() }

    /**
     * The settings are encoded as a flat JSON object of strings, and the id is put into the query
     * string as given.
     */
    override suspend fun savePluginSettings(pluginId: String, settings: Map<String, String>) {
        val json = Json.encodeToString(settings)
        withRetry {
            client.post("$baseUrl/save_plugin_settings?id=$pluginId") {
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    /**
     * Shortcut that sends position and duration 0 with action "update". The remaining parameters
     * take their declared defaults.
     */
    override suspend fun sendNowPlaying(title: String, artist: String, album: String) =
        sendNowPlayingFull(title, artist, album, 0, 0, "update")


    // Escapes a value for use inside a hand-built JSON string literal.
    private fun String.escapeJson(): String =
        replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    /**
     * Builds the now-playing JSON by hand and posts it once, without withRetry, while holding
     * nowPlayingMutex.
     */
    override suspend fun sendNowPlayingFull(
        title: String,
        artist: String,
        album: String,
        positionMs: Long,
        durationMs: Long,
        action: String,
        speed: Float,
        hasArtwork: Boolean,
        artworkReady: Boolean,
        forceRedraw: Boolean,
        clientDbg: String
    ) {
        val escapedTitle = title.escapeJson()
        val escapedArtist = artist.escapeJson()
        val escapedAlbum = album.escapeJson()
        // Identity of the current track; empty when there is no title.
        // The artwork identity is only set when artwork is present.
        val stableMediaKey = if (title.isNotBlank()) "$title|$artist|$album" else ""
        // For example, title "Song", artist "Band" and album "" give media_key "Song|Band|". Both
        // fields are always written, as "" when empty.
        val artworkIdentity = if (hasArtwork && stableMediaKey.isNotEmpty()) stableMediaKey else ""
        val escapedStableKey = stableMediaKey.escapeJson()
        val escapedArtworkId = artworkIdentity.escapeJson()
        // Any action other than "pause" or "stop" counts as playing, e.g. "update", "seek" or an
        // empty string.
        val isPlayingBool = action != "pause" && action != "stop"

        val escapedDbg = clientDbg.escapeJson()
        // The client_dbg field appears only when the escaped text is non-empty.
        val dbgSegment = if (escapedDbg.isNotEmpty()) ",\"client_dbg\":\"$escapedDbg\"" else ""
        // Position and duration are sent twice, under both key styles, and the playing flag is
        // sent as both playing and is_playing.
        val json = "{\"source\":\"android\",\"source_id\":\"android_app\"," +
                "\"source_name\":\"SolleTro Android\",\"title\":\"$escapedTitle\"," +
                "\"artist\":\"$escapedArtist\",\"album\":\"$escapedAlbum\"," +
                "\"media_key\":\"$escapedStableKey\",\"artwork_identity\":\"$escapedArtworkId\"," +
                "\"position\":$positionMs,\"duration\":$durationMs," +
                "\"position_ms\":$positionMs,\"duration_ms\":$durationMs," +
                "\"action\":\"$action\",\"playing\":$isPlayingBool,\"is_playing\":$isPlayingBool," +
                "\"speed\":$speed,\"has_artwork\":$hasArtwork," +
                "\"artwork_ready\":$artworkReady,\"force_redraw\":$forceRedraw" +
                "$dbgSegment}"

        // Serialize all now-playing posts through a single mutex.
        nowPlayingMutex.withLock {
            // The same lock guards sendKaraokeLine, so karaoke lines and now-playing updates from
            // this instance never overlap.
            client.post("$baseUrl/api/now_playing") {
                timeout {
                    requestTimeoutMillis = 3_000L
                    connectTimeoutMillis = 3_000L
                    socketTimeoutMillis = 3_000L
                }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    /**
     * Single post with no withRetry and without the mutex, so notifications are not ordered
     * against now-playing posts.
     */
    override suspend fun sendNotification(
        appName: String,
        title: String,
        text: String,
        packageName: String,
        durationMs: Long,
        size: Int,
        style: Int
    ) {
        val escapedAppName = appName.escapeJson()
        val escapedTitle = title.escapeJson()
        val escapedText = text.escapeJson()
        val escapedPackage = packageName.escapeJson()

        val json = "{\"app_name\":\"$escapedAppName\",\"title\":\"$escapedTitle\"," +
                "\"text\":\"$escapedText\",\"package\":\"$escapedPackage\"," +
                "\"duration\":$durationMs,\"size\":$size,\"style\":$style}"

        client.post("$baseUrl/api/notification") {
            timeout {
                requestTimeoutMillis = 3_000L
                connectTimeoutMillis = 3_000L
                socketTimeoutMillis = 3_000L
            }
            headers.append(HttpHeaders.Connection, "close")
            contentType(ContentType.Application.Json)
            setBody(json)
        }
    }

    override suspend fun setMediaSource(type: String) {
        val json = "{\"type\":\"$type\"}"
        withRetry {
            client.post("$baseUrl/api/set_source") {
                timeout {
                    requestTimeoutMillis = 3_000L
                    connectTimeoutMillis = 3_000L
                    socketTimeoutMillis = 3_000L
                }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    /**
     * Writes a single media_disp_mode key through the general save_settings endpoint, as the
     * setters below do for their keys.
     */
    override suspend fun setMediaDisplayMode(mode: Int) {
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    requestTimeoutMillis = 3_000L
                    connectTimeoutMillis = 3_000L
                    socketTimeoutMillis = 3_000L
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"media_disp_mode\":$mode}", ContentType.Application.Json))
            }
        }
    }

    override suspend fun setMediaScreenStyle(style: Int) {
        // Clamped to 0..3, e.g. 7 sends 3.
        val safeStyle = style.coerceIn(0, 3)
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 700
                    requestTimeoutMillis = 1200
                    socketTimeoutMillis = 1200
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"media_screen_style\":$safeStyle}", ContentType.Application.Json))
            }
        }
    }

    override suspend fun setHourglassTheme(theme: Int) {
        // Clamped to 0..5, e.g. -1 sends 0.
        val safeTheme = theme.coerceIn(0, 5)
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 700
                    requestTimeoutMillis = 1200
                    socketTimeoutMillis = 1200
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"hourglass_theme\":$safeTheme}", ContentType.Application.Json))
            }
        }
    }

    /**
     * The Boolean is written as a JSON literal true or false. Limits are short: 700 ms to connect
     * and 1.2 s for the request.
     */
    override suspend fun setKaraokeMode(enabled: Boolean) {
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 700
                    requestTimeoutMillis = 1200
                    socketTimeoutMillis = 1200
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"karaoke_mode\":$enabled}", ContentType.Application.Json))
            }
        }
    }

    override suspend fun setPrayerOnHome(enabled: Boolean) {
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 700
                    requestTimeoutMillis = 1200
                    socketTimeoutMillis = 1200
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"prayer_on_home\":$enabled}", ContentType.Application.Json))
            }
        }
    }

    /**
     * Longer limits than the other single-key setters: 1.2 s to connect and 1.8 s overall.
     */
    override suspend fun setPrayerCity(city: String) {
        // Escape backslashes and quotes so the city fits in a JSON string literal
        val escaped = city.replace("\\", "\\\\").replace("\"", "\\\"")
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 1200
                    requestTimeoutMillis = 1800
                    socketTimeoutMillis = 1800
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"prayerCity\":\"$escaped\"}", ContentType.Application.Json))
            }
        }
    }


    /**
     * Uses escapeForJson, which turns line breaks and tabs into spaces, and posts once under
     * nowPlayingMutex.
     */
    override suspend fun sendKaraokeLine(line: String, next: String, mediaKey: String) {
        // media_key is left out when blank, e.g. {"line":"a","next":"b"}.
        val mkPart = if (mediaKey.isNotBlank()) ""","media_key":"${escapeForJson(mediaKey)}"""" else ""
        val bodyJson = """{"line":"${escapeForJson(line)}","next":"${escapeForJson(next)}"$mkPart}"""
        nowPlayingMutex.withLock {
            client.post("$baseUrl/api/karaoke") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
                setBody(TextContent(bodyJson, ContentType.Application.Json))
            }
        }
    }

    /** Minimal JSON string escaping for use inside hand-built JSON bodies. */
    private fun escapeForJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", " ")
        .replace("\r", " ")
        .replace("\t", " ")

    override suspend fun getNowPlayingStatus(): NowPlayingStatusResponse =
        withRetry {
            client.get("$baseUrl/api/now_playing_status") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
            }.body()
        }

    override suspend fun getNowPlayingLog(): List<NowPlayingLogEntry> =
        withRetry {
            client.get("$baseUrl/api/np_log") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
            }.body()
        }

    /**
     * waitForGifReady calls this once per pass, so these retries run inside every poll.
     */
    override suspend fun getGifStatus(): GifStatusResponse =
        withRetry {
            client.get("$baseUrl/api/gif_status") {
                timeout { requestTimeoutMillis = 3_000 }
                header(io.ktor.http.HttpHeaders.Connection, "close")
            }.body()
        }

    /**
     * Both log calls use /api/logs: GET reads the entries and DELETE clears them.
     */
    override suspend fun getDeviceLogs(): List<DeviceLogEntry> = withRetry {
        client.get {
            url("$baseUrl/api/logs")
            timeout { requestTimeoutMillis = 5_000 }
            headers.append(HttpHeaders.Connection, "close")
        }.body()
    }

    override suspend fun clearDeviceLogs() {
        withRetry {
            client.delete {
                url("$baseUrl/api/logs")
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
            }
        }
    }

    /**
     * Uses escapeJson(value), which also encodes control characters. fontSize and the three
     * booleans are written without quotes.
     */
    override suspend fun sendFriendText(fromName: String, text: String, style: RemoteTextStyle) {
        val json = buildString {
            append("""{"from":"${escapeJson(fromName)}",""")
            append(""""text":"${escapeJson(text)}",""")
            append(""""fontSize":${style.fontSize},""")
            append(""""textColor":"${escapeJson(style.textColor)}",""")
            append(""""backgroundColor":"${escapeJson(style.backgroundColor)}",""")
            append(""""align":"${escapeJson(style.align)}",""")
            append(""""bold":${style.bold},"shadow":${style.shadow},"card":${style.card}}""")
        }
        withRetry {
            client.post {
                url("$baseUrl/api/friend_text")
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    override suspend fun sendFriendLetter(fromName: String, type: String) {
        val json = buildString {
            append("""{"from":"${escapeJson(fromName)}",""")
            append(""""type":"${escapeJson(type)}"""")
            append("}")
        }
        withRetry {
            client.post {
                url("$baseUrl/api/friend_letter")
                timeout { requestTimeoutMillis = 5_000 }
                headers.append(HttpHeaders.Connection, "close")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
        }
    }

    // Escapes a value for use inside a JSON string literal.
    @JvmName("escapeJsonValue")
    private fun escapeJson(value: String): String = buildString {
        for (c in value) {
            when {
                c == '\\' -> append("\\\\")
                c == '"' -> append("\\\"")
                c < ' ' -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> append(c)
            }
        }
    }
}
