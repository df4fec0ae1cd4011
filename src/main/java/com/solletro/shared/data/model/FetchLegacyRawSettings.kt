/*
 * Reads the colour settings endpoint under baseUrl as unparsed text, using the shared client with
 * its own timeouts.
 */
package com.solletro.shared.data.model

import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

/**
 * Récupère `/get_clock_face_colors` en texte brut, avec `Connection: close`.
 */
internal suspend fun DeviceApiImpl.fetchLegacyRawSettings(): String {
    val response = client.prepareGet("$baseUrl/get_clock_face_colors") {
        timeout(SettingsLegacyRawTimeout)
        // Connection: close means the socket is not kept alive for reuse after this response.
        header(HttpHeaders.Connection, "close")
    }.execute()
    return response.bodyAsText()
}
