package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {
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
        // An unreadable or blank body falls back to the status code, for example "HTTP 500".
        throw Exception(errorBody.ifBlank { "HTTP ${response.status.value}" })
    }

    private suspend fun postSelfUpdateFinishAndAcceptCommit() {
        try {
            postSelfUpdateFinish()
        } catch (finishError: Exception) {
            println("[SelfUpdate] Finish response failed, checking device state before retry/cancel: ${finishError.message}")

            // Give the device a moment before asking for its update state.
            delay(1500)
            // A failed status query becomes null instead of throwing, so the original finish error
            // stays the one reported.
            val status = runCatching { getSelfUpdateStatus() }.getOrNull()
            if (status == null) {
                // With no status available, only an error that isLikelyCommitConnectionError
                // accepts counts as success; anything else rethrows the finish error.
                if (isLikelyCommitConnectionError(finishError)) {
                    println("[SelfUpdate] Device unreachable after finish; assuming updater reboot started.")
                    return
                }
                throw finishError
            }

            val state = status.state.uppercase()
            // Any of these states or flags means the device has moved past receiving, so the
            // finish is treated as accepted.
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
                println("[SelfUpdate] Device still has full firmware staged. Retrying finish only.")
                // This retry happens only once, and a second failure propagates to the caller.
                postSelfUpdateFinish()
                return
            }

            throw finishError
        }
    }

    private suspend fun postSelfUpdateCancel() {
        client.post("$baseUrl/api/self_update_cancel") {
            timeout { requestTimeoutMillis = 15_000 }
            header(HttpHeaders.Connection, "close")
            setBody(TextContent("", ContentType.Text.Plain))
        }
    }

}
