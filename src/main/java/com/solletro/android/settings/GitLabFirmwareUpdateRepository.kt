package com.solletro.android.settings

import com.solletro.android.update.ManifestRequestConfig
import com.solletro.android.update.RawTextRequestConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/**
 * Reads the device firmware manifest and image from the update server (GitLab raw files).
 * Failures throw, with the HTTP status in the message.
 */
class GitLabFirmwareUpdateRepository {

    private val client = HttpClient(OkHttp) { install(HttpTimeout) }
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchLatestManifest(): GitLabFirmwareManifest {
        val response = client.get(MANIFEST_URL, ManifestRequestConfig)
        if (response.status != HttpStatusCode.OK) {
            error("Firmware manifest could not be read. HTTP ${response.status.value}")
        }
        return json.decodeFromString(GitLabFirmwareManifest.serializer(), response.bodyAsText())
    }

    suspend fun downloadFirmware(manifest: GitLabFirmwareManifest): ByteArray {
        val response = client.get("$RAW_BASE/${manifest.firmware_path.trimStart('/')}", RawTextRequestConfig(DOWNLOAD_TIMEOUT_MS))
        if (response.status != HttpStatusCode.OK) {
            error("Firmware could not be downloaded. HTTP ${response.status.value}")
        }
        return response.readBytes()
    }

    companion object {
        private const val RAW_BASE = "https://gitlab.com/example-owner/solletro-updates/-/raw/main"
        const val MANIFEST_URL = "$RAW_BASE/firmware/manifest.json"
        private const val DOWNLOAD_TIMEOUT_MS = 120_000L
    }
}

/**
 * True when the manifest's firmware is newer than the device's: the version's numbers compared in
 * order ("1.0.10" is newer than "1.0.9"; a missing number counts as 0), then the build when the
 * versions are equal. A blank device version counts as older than any release.
 */
fun isGitLabFirmwareNewer(
    deviceVersion: String,
    deviceBuild: Int,
    manifestVersion: String,
    manifestBuild: Int,
): Boolean {
    val device = Regex("\\d+").findAll(deviceVersion).map { it.value.toLong() }.toList()
    val manifest = Regex("\\d+").findAll(manifestVersion).map { it.value.toLong() }.toList()
    for (i in 0 until maxOf(device.size, manifest.size)) {
        val d = device.getOrElse(i) { 0L }
        val m = manifest.getOrElse(i) { 0L }
        if (m != d) return m > d
    }
    return manifestBuild > deviceBuild
}
