package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String,
) : DeviceApi {

    // ── Clock face mutations ──────────────────────────────────────────────────

    override suspend fun deleteClockFace(id: String): Boolean {
        withRetry {
            val deleteResponse = client.post(baseUrl + "/api/clock_faces/delete") {
                timeout { requestTimeoutMillis = 10_000 }
                header(HttpHeaders.Connection, "close")
                url { parameters.append("id", id) }
            }
            // A clock face that is already gone counts as deleted.
            if (!deleteResponse.status.isSuccess() && deleteResponse.status.value != 404) {
                // Reading the error body can fail too, so it falls back to an empty string and the
                // message becomes a status like "HTTP 500".
                val errorBody = try { deleteResponse.body<String>() } catch (e: Exception) { "" }
                throw Exception(errorBody.ifBlank { "HTTP ${deleteResponse.status.value}" })
            }
        }
        // Reached only when withRetry returns normally; a failure it passes on leaves as an
        // exception, never as false.
        return true
    }

    /**
     * This call is not retried, and any exception, including a timeout, becomes false.
     */
    override suspend fun focusPluginScreen(pluginId: String): Boolean = try {
        val response = client.get(baseUrl + "/api/plugin/focus") {
            timeout { requestTimeoutMillis = 10_000 }
            header(HttpHeaders.Connection, "close")
            url { parameters.append("id", pluginId) }
        }
        response.status.isSuccess()
    } catch (_: Exception) { false }

    override suspend fun activateClockFace(id: String): Boolean {
        withRetry {
            // Unlike delete, a 404 here counts as a failure.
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

}
