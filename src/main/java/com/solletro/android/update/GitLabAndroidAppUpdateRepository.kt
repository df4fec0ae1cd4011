package com.solletro.android.update

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/**
 * Reads the Android app manifest and APK from the update server (GitLab raw files). Failures
 * throw, with the HTTP status in the message.
 */
class GitLabAndroidAppUpdateRepository {

    private val client = HttpClient(OkHttp) { install(HttpTimeout) }
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchLatestManifest(): GitLabAndroidAppManifest = testLatestManifest().manifest

    /** The manifest together with the URL and HTTP status it came from. */
    suspend fun testLatestManifest(): AndroidUpdateManifestDebug {
        val response = client.get(MANIFEST_URL, ManifestRequestConfig)
        if (response.status != HttpStatusCode.OK) {
            error("Android manifest could not be read. HTTP ${response.status.value}")
        }
        val manifest = json.decodeFromString(GitLabAndroidAppManifest.serializer(), response.bodyAsText())
        return AndroidUpdateManifestDebug(MANIFEST_URL, response.status.value, manifest)
    }

    suspend fun downloadApk(manifest: GitLabAndroidAppManifest): ByteArray {
        val response = client.get("$RAW_BASE/${manifest.apk_path.trimStart('/')}", RawTextRequestConfig(DOWNLOAD_TIMEOUT_MS))
        if (response.status != HttpStatusCode.OK) {
            error("Android APK could not be downloaded. HTTP ${response.status.value}")
        }
        return response.readBytes()
    }

    companion object {
        private const val RAW_BASE = "https://gitlab.com/example-owner/solletro-updates/-/raw/main"
        const val MANIFEST_URL = "$RAW_BASE/android/manifest.json"
        private const val DOWNLOAD_TIMEOUT_MS = 180_000L
    }
}
