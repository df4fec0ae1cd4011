package com.solletro.shared.data.model

import com.solletro.shared.data.remote.WeatherSettings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess

// Implementation of DeviceApi
class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun getWeatherSettings(): WeatherSettings = withRetry {
        client.get("$baseUrl/api/weather_settings") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.weatherSettingsTimeout }
            // Asking the server to close after replying means no connection is reused across calls
            // or retries.
            header(HttpHeaders.Connection, "close")
        }.body()
    }

    override suspend fun saveWeatherSettings(settings: WeatherSettings) {
        // Backslashes first, then quotes, so the city stays one JSON string value
        val escapedCity = settings.weatherCity.replace("\\", "\\\\").replace("\"", "\\\"")
        // Only the city is quoted and escaped. Every other field is inserted through its
        // toString(), so each must print as a bare JSON literal (a number or true/false) for the
        // body to parse.
        val jsonBody = "{\"weatherCity\":\"" + escapedCity +
            "\",\"weather_unit\":" + settings.weather_unit +
            ",\"weather_show_humidity\":" + settings.weather_show_humidity +
            ",\"weather_show_wind\":" + settings.weather_show_wind +
            ",\"weather_show_feels_like\":" + settings.weather_show_feels_like +
            ",\"mode_weather\":" + settings.mode_weather +
            ",\"weather_display_mode\":" + settings.weather_display_mode +
            ",\"weather_theme\":" + settings.weather_theme + "}"

        // The body is built once above, so every retry resends the same text.
        withRetry {
            client.post("$baseUrl/save_settings") {
                timeout { requestTimeoutMillis = PlatformHttpConfig.saveWeatherSettingsTimeout }
                header(HttpHeaders.Connection, "close")
                setBody(TextContent(jsonBody, ContentType.Application.Json))
            }
        }
    }

    override suspend fun uploadCustomClock(jsonConfig: String) {
        withRetry {
            // jsonConfig is sent unchanged, so the caller must pass valid JSON.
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

    override suspend fun setRaw565SwapBytes(enabled: Boolean): Boolean = withRetry {
        // The Boolean renders as "true" or "false" in the query string.
        val response = client.post("$baseUrl/api/debug/raw565_swap?enabled=$enabled") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.raw565SwapTimeout }
            header(HttpHeaders.Connection, "close")
        }
        // Only the status decides the result; the response body is never read.
        response.status.isSuccess()
    }

    override suspend fun setJpegSwapBytes(enabled: Boolean): Boolean = withRetry {
        val response = client.post("$baseUrl/api/debug/jpeg_swap?enabled=$enabled") {
            timeout { requestTimeoutMillis = PlatformHttpConfig.jpegSwapTimeout }
            header(HttpHeaders.Connection, "close")
        }
        response.status.isSuccess()
    }
}
