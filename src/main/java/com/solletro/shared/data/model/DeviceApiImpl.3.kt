package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class DeviceApiImpl(
    private val client: HttpClient,
    private var baseUrl: String
) : DeviceApi {

    override suspend fun getAlarms(): AlarmsResponse = withRetry {
        val responseText = client.get("$baseUrl/get_alarms") {
            timeout { requestTimeoutMillis = DeviceEndpoints.getAlarmsTimeout }
            headers.append(HttpHeaders.Connection, "close")
        }
            .body<AlarmsResponse>()
        responseText
    }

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

    override suspend fun getSettings(): Map<String, String> {
        // Parses a JSON object into a flat map; primitives keep their content, other values their JSON text
        fun decodeObject(raw: String): Map<String, String>? {
            val objectValue = runCatching {
                Json.parseToJsonElement(raw) as? JsonObject
            }.getOrNull() ?: return null
            // For example, {"a":"x","b":{"c":1}} becomes a=x and b={"c":1}.
            return objectValue.mapValues { (_, value) ->
                if (value is JsonPrimitive) value.content else value.toString()
            }
        }

        // Every failure of the primary read, retries included, is swallowed here so the legacy
        // path gets a chance.
        val fallbackRaw = runCatching {
            withRetry {
                val response = client.get("$baseUrl/api/settings") {
                    timeout { requestTimeoutMillis = DeviceEndpoints.getSettingsTimeout }
                    headers.append(HttpHeaders.Connection, "close")
                }
                response.bodyAsText()
            }
        }.getOrNull()

        // An empty object counts as a miss too, so the legacy read runs whenever the first
        // endpoint fails, returns non-object JSON, or returns {}.
        fallbackRaw?.let { decodeObject(it) }?.takeIf { it.isNotEmpty() }?.let { return it }

        // Errors here are not caught and reach the caller.
        val legacyRaw = withRetry {
            getSettingsLegacyRaw()
        }

        // An empty legacy object is returned as is, but non-object or unparseable text throws.
        return decodeObject(legacyRaw)
            ?: throw Exception("Device settings endpoint returned an empty response")
    }

}
