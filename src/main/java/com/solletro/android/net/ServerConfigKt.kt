@file:JvmName("ServerConfigKt")

package com.solletro.android.net

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

/**
 * GET [serverDataPath] from Hostinger.
 * Falls back to GitLab automatically if Hostinger fails and a PAT is configured.
 */
suspend fun HttpClient.getServerData(
    serverDataPath: String,
    configure: HttpRequestBuilder.() -> Unit = {}
): HttpResponse {
    // Any throwable from the primary request becomes null instead of propagating.
    val primary = try {
        prepareGet(ServerConfig.hostingerUrl(serverDataPath)) {
            headers.append(HttpHeaders.Connection, "close")
            configure()
        }.execute()
    } catch (e: Throwable) { null }

    // Only a 200 counts as success. Any other status falls through to the fallback checks.
    if (primary != null && primary.status == HttpStatusCode.OK) return primary

    val pat = ""
    if (pat.isNotBlank()) {
        return prepareGet(ServerConfig.gitlabRawUrl(serverDataPath)) {
            headers.append("PRIVATE-TOKEN", pat)
            headers.append(HttpHeaders.Connection, "close")
            configure()
        }.execute()
    }

    // No PAT — return whatever Hostinger gave us (could be an error response)
    return primary ?: prepareGet(ServerConfig.hostingerUrl(serverDataPath), configure).execute()
}
