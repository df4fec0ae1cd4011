package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.delay

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String,
) : DeviceApi {
    /**
     * Checks that the device is ready for a self-update, then uploads the firmware binary.
     */
    override suspend fun uploadFirmware(data: ByteArray, filename: String) {
        val precheck = getSelfUpdatePrecheck()
        var last = precheck
        // Waiting happens only when the updater is missing or invalid. A device with a valid
        // updater that still reports not ok skips the loop and fails at once with its own reason.
        if (!precheck.ok && !(precheck.updater_found && precheck.updater_valid)) {
            // The updater component is missing or invalid: ask again every few seconds,
            // stopping as soon as the device reports it is ready. Failed requests keep the last answer.
            val retryWait = 3000L
            // 20 attempts × 3000 ms gives 60 s of delay alone. Each request can add up to 5 s
            // more.
            val maxAttempts = 20 // ~60 sn
            for (i in 1..maxAttempts) {
                delay(retryWait)
                // A request that still fails after withRetry counts as the previous answer. The
                // loop keeps polling until ok or the attempts run out.
                val again = runCatching { getSelfUpdatePrecheck() }.getOrNull() ?: last
                last = again
                if (again.ok) break
            }
        }
        if (!last.ok) {
            throw Exception(
                if (last.updater_found && last.updater_valid)
                    last.reason ?: "Device is not ready for firmware update."
                else "Cihazın güncelleme bileşeni (updater) eksik. Cihaz internete bağlıysa " +
                    "bileşen otomatik kurulur; birkaç dakika sonra tekrar deneyin. " +
                    "Sorun sürerse device-maker.example/guncelleme sayfasından kabloyla güncelleyin."
            )
        }
        // The digest covers the whole binary and is sent along with the upload.
        val sha256 = sha256Hex(data)
        uploadSelfMigrationFirmware(data, filename, sha256, null)
    }

    override suspend fun getSelfUpdatePrecheck(): SelfUpdatePrecheckResponse = withRetry {
        client.get("$baseUrl/api/self_update_precheck") {
            timeout { requestTimeoutMillis = 5_000 }
            // Asks the device to close the socket after each reply, so every precheck opens a new
            // connection.
            headers.append(HttpHeaders.Connection, "close")
        }.body()
    }
}
