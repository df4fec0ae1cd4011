package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceLogEntry
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

// Device log requests and friend text / friend letter sends to the device API,
// each run through the shared withRetry helper.
class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun getDeviceLogs(): List<DeviceLogEntry> = withRetry {
        client.get {
            url("$baseUrl/api/logs")
            // Set inside the withRetry block, so the 5-second limit applies to each request built
            // there.
            timeout { requestTimeoutMillis = 5_000 }
            // Asks the device to close the connection after each response rather than keep it open
            // for reuse.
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

    override suspend fun sendFriendText(fromName: String, text: String, style: RemoteTextStyle) {
        // The body is built by hand: text fields go through escapeJson, while fontSize and the
        // three flags are written unquoted and must print as valid JSON literals.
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
            // The fourth quote closes the type value, giving e.g. {"from":"A","type":"B"}.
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
