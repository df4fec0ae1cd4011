package com.solletro.android.features.clockfacemarket

import com.solletro.android.net.getServerData
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/**
 * Relative path with no leading slash to the clock face index JSON.
 */
private const val CLOCK_FACE_INDEX_PATH = "server_data/clock_faces/index.json"

/**
 * The clock face catalogue on the data server (ServerConfig): the index, each face's config JSON
 * and its preview image, all addressed by server_data paths.
 */
class ClockFaceMarketRepository {
    // Unknown keys in the index are ignored, so extra server-side fields don't break decoding.
    private val json = Json { ignoreUnknownKeys = true }
    private companion object {
        // One client shared by all repository instances, so its engine is created once.
        val client = HttpClient {
            install(HttpTimeout)
        }
    }

    suspend fun fetchClockFaceIndex(): ClockFaceMarketIndex =
        json.decodeFromString(ClockFaceMarketIndex.serializer(), getRawBytes(CLOCK_FACE_INDEX_PATH, 15_000).decodeToString())

    /** The face's config JSON (clockface_path, else package_path) as the server sent it. */
    suspend fun downloadClockFacePackage(item: ClockFaceMarketItem): String {
        val path = item.clockface_path.ifBlank { item.package_path }
        require(path.isNotBlank()) { "${item.name}: no config path in the index." }
        return getRawBytes(path, 30_000).decodeToString()
    }

    /** Preview bytes, or null when the item names no preview or the download fails. */
    suspend fun downloadPreviewBytes(item: ClockFaceMarketItem): ByteArray? {
        val path = item.preview_path.ifBlank { item.preview_image }.takeIf { it.isNotBlank() } ?: return null
        return runCatching { getRawBytes(path, 15_000).takeIf { it.isNotEmpty() } }.getOrNull()
    }

    private suspend fun getRawBytes(path: String, requestTimeoutMs: Long): ByteArray {
        val response = client.getServerData(path) {
            timeout { requestTimeoutMillis = requestTimeoutMs }
        }
        if (response.status != HttpStatusCode.OK) {
            error("Clock face file could not be downloaded. HTTP ${response.status.value}")
        }
        return response.readBytes()
    }
}
