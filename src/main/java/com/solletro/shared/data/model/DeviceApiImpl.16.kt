package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders

class DeviceApiImpl(
    internal val client: HttpClient,
    internal var baseUrl: String
) : DeviceApi {

    private companion object {
        const val RESET_COLORS_PATH = "/reset_colors"
    }

    // Builds a user-facing (Turkish) message for a failed screenshot request from the device's response body.
    private fun screenshotErrorMessage(statusCode: Int, body: String): String {
        // Known device states are matched as case-insensitive substrings anywhere in the body,
        // before any "error" field is parsed.
        if (body.contains("during_gif", ignoreCase = true)) {
            return "GIF oynatılırken ekran görüntüsü alınamaz. Önce saat/başka bir ekrana geçip tekrar deneyin."
        }
        if (body.contains("not_ready", ignoreCase = true)) {
            return "Ekran görüntüsü henüz hazır değil. Birkaç saniye sonra tekrar deneyin."
        }
        // Takes the first "error" string value; it stops at the first quote, so escaped quotes cut
        // the message short.
        val errMatch = Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(body)
        val serverMsg = errMatch?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
        if (serverMsg != null) {
            return "Ekran görüntüsü alınamadı: $serverMsg"
        }
        // Used when the body has no non-blank "error" value.
        return "Ekran görüntüsü alınamadı (HTTP $statusCode)."
    }

    override suspend fun resetColors(clockFaceId: Int) {
        withRetry {
            client.get("$baseUrl$RESET_COLORS_PATH?clock_face=$clockFaceId") {
                timeout { requestTimeoutMillis = 45_000 }
                headers.append(HttpHeaders.Connection, "close")
            }
        }
    }
}
