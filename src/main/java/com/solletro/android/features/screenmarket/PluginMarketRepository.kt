/*
 * Downloads the plugin market index and each plugin's files over HTTP, then checks them. The index
 * is decoded into PluginMarketIndex, and its items give the paths that the download methods fetch
 * through getRawText or getRawBytes, which throw on any status other than 200. Manifest bytes are
 * checked against the item's declared size and hash before they are returned as text.
 * runDiagnostics probes direct URLs for the index on its own and reports status codes, body
 * prefixes and the parse outcome. One HttpClient and one Json configuration serve every call.
 */
package com.solletro.android.features.screenmarket

import com.solletro.android.net.getServerData
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json

private const val GITLAB_API = "https://gitlab.com/api/v4"
private const val PROJECT_ID_ENCODED = "example-owner%2Fesp32-server"
private const val PLUGIN_INDEX_PATH = "server_data/plugins/index.json"
private const val BRANCH = "main"

class PluginMarketRepository {
    /**
     * Unknown keys are ignored, so extra fields in the index or its items don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
        // Installing HttpTimeout is what lets the per-request timeout blocks below take effect.
        install(HttpTimeout)
    }

    /** The index as a Result: a failed download or parse comes back as a failure, not thrown. */
    suspend fun browse(): Result<PluginMarketIndex> = runCatching { fetchPluginIndex() }

    suspend fun fetchPluginIndex(): PluginMarketIndex {
        // The index gets a 15-second limit, while the manifest gets 30; a non-200 status or a
        // decode error is thrown to the caller.
        val text = getRawText(PLUGIN_INDEX_PATH, 15_000)
        return json.decodeFromString<PluginMarketIndex>(text)
    }

    suspend fun downloadPluginManifest(item: PluginMarketItem): String {
        val manifestBytes = getRawBytes(item.manifest_path, 30_000)
        // Validation runs on the raw bytes before decoding, so a mismatch throws and no manifest
        // text is returned.
        validatePackageBytes(item, manifestBytes)
        return manifestBytes.decodeToString()
    }

    suspend fun downloadPluginSchema(item: PluginMarketItem): String? {
        // A null or blank path means the item has no schema, and the method returns null without a
        // request; download failures still throw.
        val path = item.schema_path?.takeIf { it.isNotBlank() } ?: return null
        return getRawText(path, 15_000)
    }

    suspend fun downloadPluginRender(item: PluginMarketItem): String? {
        val path = item.render_path?.takeIf { it.isNotBlank() } ?: return null
        return getRawText(path, 15_000)
    }

    suspend fun downloadPluginPreview(item: PluginMarketItem): ByteArray? {
        val path = item.preview_path?.takeIf { it.isNotBlank() } ?: return null
        // Unlike the other downloads, the preview swallows every failure and returns null, and an
        // empty body also comes back as null.
        return runCatching {
            getRawBytes(path, 15_000).takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * The size and SHA-256 checks both use the package_* fields of the item but are applied to the
     * manifest bytes.
     */
    private fun validatePackageBytes(item: PluginMarketItem, bytes: ByteArray) {
        if (bytes.isEmpty()) {
            error("Plugin manifest is empty.")
        }
        // A declared size of zero or less turns the size check off.
        if (item.package_size_bytes > 0L &&
            bytes.size.toLong() != item.package_size_bytes
        ) {
            error("Plugin manifest size mismatch. Expected ${item.package_size_bytes}, got ${bytes.size}.")
        }
        val expectedSha = item.package_sha256
            ?.trim()
            ?.lowercase()
            .orEmpty()
        // The hash is compared only when the trimmed, lower-cased value is exactly 64 characters;
        // any other length skips it, and upper-case input still matches because of the lowercase
        // step.
        if (expectedSha.length == 64) {
            val actualSha = sha256Hex(bytes)
            if (actualSha != expectedSha) {
                error("Plugin manifest SHA256 mismatch.")
            }
        }
    }

    private suspend fun getRawText(
        path: String,
        requestTimeoutMs: Long
    ): String {
        // Both helpers set only the request timeout here; the path is passed to getServerData as
        // given.
        val response = client.getServerData(path) {
            timeout { requestTimeoutMillis = requestTimeoutMs }
        }
        if (response.status != HttpStatusCode.OK) {
            error("Plugin file could not be downloaded. HTTP ${response.status.value}")
        }
        return response.bodyAsText()
    }

    private suspend fun getRawBytes(
        path: String,
        requestTimeoutMs: Long
    ): ByteArray {
        val response = client.getServerData(path) {
            timeout { requestTimeoutMillis = requestTimeoutMs }
        }
        if (response.status != HttpStatusCode.OK) {
            error("Plugin file could not be downloaded. HTTP ${response.status.value}")
        }
        // getRawBytes is used where exact bytes matter, for hashing the manifest and for preview
        // images.
        return response.readBytes()
    }

    private fun HttpRequestBuilder.addGitLabTokenIfPresent() {
        // No GitLab token is configured in this build
        val token = ""
        if (token.isNotBlank()) {
            headers.append("PRIVATE-TOKEN", token)
        }
    }

    private fun rawFileUrl(path: String): String {
        // Form encoding turns spaces into '+', which is swapped for %20, and it also encodes '/',
        // so the whole path becomes one segment, e.g. server_data/plugins/index.json becomes
        // server_data%2Fplugins%2Findex.json.
        val encodedPath = URLEncoder.encode(path, "UTF-8").replace("+", "%20")
        return "https://gitlab.com/api/v4/projects/sample-owner%2Fesp32-server/repository/files/$encodedPath/raw?ref=main"
    }

    private fun rawBrowserFileUrl(path: String): String {
        // Leading slashes are stripped so a path such as /a.json doesn't produce a double slash
        // after the branch name.
        return "https://gitlab.com/sample-owner/esp32-server/-/raw/main/${path.trimStart('/')}"
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lower-case hex characters, so the result is 64 characters long and
        // can be compared with expectedSha; e.g. byte -1 masks to 255 and gives "ff", and byte 10
        // gives "0a".
        return buildString(digest.size * 2) {
            digest.forEach { byte ->
                val value = byte.toInt() and 0xff
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0f])
            }
        }
    }

    /**
     * Probes the index through direct URLs instead of getServerData, records the outcome in local
     * variables and always returns a DiagnosticResult instead of throwing from the inner steps.
     */
    suspend fun runDiagnostics(): DiagnosticResult {
        var apiHttpCode: Int? = null
        var apiContentPrefix: String? = null
        var rawHttpCode: Int? = null
        var rawContentPrefix: String? = null
        // This is set to true by a 200 response from either probe, and it is set back to false if
        // the downloaded JSON then fails to parse.
        var anySuccess = false

        var exceptionMsg: String? = null

        // JSON Tipi ve Ayrıştırma Doğrulama Alanları
        var jsonParseResult: String? = null
        var pluginCount: Int? = null

        // İndirilen JSON verisini diagnostiğe aktarmak için
        var downloadedJsonText: String? = null

        val tokenPresent = "".isNotBlank()

        try {
            // A. GitLab API raw dosya yolunu test et (Eğer Token varsa - Private öncelikli)
            if (tokenPresent) {
                try {
                    val response = client.get(rawFileUrl(PLUGIN_INDEX_PATH)) {
                        timeout { requestTimeoutMillis = 6_000 }
                        addGitLabTokenIfPresent()
                        // Each probe asks for the connection to close, so repeated runs don't
                        // reuse a pooled connection.
                        headers.append(HttpHeaders.Connection, "close")
                    }
                    apiHttpCode = response.status.value
                    if (response.status == HttpStatusCode.OK) {
                        val bodyText = response.bodyAsText()
                        downloadedJsonText = bodyText
                        apiContentPrefix = bodyText.take(100)
                        anySuccess = true
                    }
                } catch (e: Exception) {
                    apiContentPrefix = "API Hata: ${e.message}"
                }
            }

            // B. GitLab Raw URL yolunu test et
            try {
                val response = client.get(rawBrowserFileUrl(PLUGIN_INDEX_PATH)) {
                    timeout { requestTimeoutMillis = 6_000 }
                    headers.append(HttpHeaders.Connection, "close")
                }
                rawHttpCode = response.status.value
                if (response.status == HttpStatusCode.OK) {
                    val bodyText = response.bodyAsText()
                    // The body from probe A wins when both probes succeed; B's body is used only
                    // if A produced none.
                    if (downloadedJsonText == null) {
                        downloadedJsonText = bodyText
                    }
                    rawContentPrefix = bodyText.take(100)
                    anySuccess = true
                }
            } catch (e: Exception) {
                rawContentPrefix = "Raw Hata: ${e.message}"
            }

            // C. JSON İndirme & Ayrıştırma Testi
            if (downloadedJsonText != null) {
                try {
                    // The not-null assertion is needed because downloadedJsonText is a var that
                    // the compiler can't smart-cast.
                    val parsedIndex = json.decodeFromString<PluginMarketIndex>(downloadedJsonText!!)
                    jsonParseResult = "Başarılı"
                    pluginCount = parsedIndex.plugins.size
                } catch (e: Exception) {
                    jsonParseResult = "JSON Ayrıştırma Hatası: ${e.message}"
                    // A download that succeeded but doesn't parse still counts as failure overall,
                    // while the HTTP codes and prefixes from the probes are kept.
                    anySuccess = false // Ayrıştırma hatasında işlemi başarısız say!
                }
            } else {
                jsonParseResult = "JSON verisi indirilemedi"
            }

        } catch (e: Exception) {
            // This catches only what escapes the inner catches, and it falls back to the exception
            // class name when the message is null.
            exceptionMsg = e.message ?: e.javaClass.simpleName
        }


        return DiagnosticResult(
            success = anySuccess,
            apiHttpCode = apiHttpCode,
            apiContentPrefix = apiContentPrefix,
            rawHttpCode = rawHttpCode,
            rawContentPrefix = rawContentPrefix,
            exceptionMessage = exceptionMsg,
            apiTokenUsed = tokenPresent,
            jsonParseResult = jsonParseResult,
            pluginCount = pluginCount
        )
    }
}
