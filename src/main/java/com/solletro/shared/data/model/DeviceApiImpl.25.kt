package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent

/**
 * Each setter posts a JSON object holding only its own key to save_settings.
 */
class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun setMediaScreenStyle(style: Int) {
        // Out-of-range styles are clamped rather than rejected, so -2 is sent as 0 and 9 as 3.
        val safeStyle = style.coerceIn(0, 3)
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 700
                    requestTimeoutMillis = 1200
                    socketTimeoutMillis = 1200
                }
                // Asks the server to close the connection after each response.
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"media_screen_style\":$safeStyle}", ContentType.Application.Json))
            }
        }
    }

    override suspend fun setHourglassTheme(theme: Int) {
        // Clamped to 0..5, so a theme of 7 is sent as 5 and -1 as 0.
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

    override suspend fun setKaraokeMode(enabled: Boolean) {
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    connectTimeoutMillis = 700
                    requestTimeoutMillis = 1200
                    socketTimeoutMillis = 1200
                }
                headers.append(HttpHeaders.Connection, "close")
                // A Boolean interpolates as bare true or false, which is already a JSON literal.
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

    override suspend fun setPrayerCity(city: String) {
        // Escape backslashes and quotes so the city fits in a JSON string literal
        val escaped = city.replace("\\", "\\\\").replace("\"", "\\\"")
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout {
                    // The city request allows longer timeouts than the other settings (1200/1800
                    // ms instead of 700/1200 ms).
                    connectTimeoutMillis = 1200
                    requestTimeoutMillis = 1800
                    socketTimeoutMillis = 1800
                }
                headers.append(HttpHeaders.Connection, "close")
                setBody(TextContent("{\"prayerCity\":\"$escaped\"}", ContentType.Application.Json))
            }
        }
    }

}
