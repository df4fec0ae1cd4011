/*
 * Fetches, checks and commits files in one fixed GitLab project branch. When PucksSession holds a
 * non-blank token, each call tries a store server first; otherwise, or when the store call fails,
 * it uses the GitLab REST API with the caller's token. The reads and the existence check swallow
 * store exceptions but let GitLab exceptions reach the caller. Commits differ: with a blank caller
 * token, a store failure becomes a thrown reason instead of a GitLab attempt.
 */
package com.solletro.android.friends

import com.solletro.android.net.PucksSession
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.net.URLEncoder

/**
 * Reads and commits files in a GitLab repository. When a session token is
 * available, the store server is tried first and GitLab is the fallback.
 *
 * - Read:   GET  /repository/files/{path}/raw   (PRIVATE-TOKEN header)
 * - Commit: POST /repository/commits
 */
class GitLabFriendApi {

    /**
     * One client serves every request, and its JSON content negotiation is what lets setBody send
     * StoreCommitRequest and GitLabCommitRequest as JSON.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json()
        }
    }

    /**
     * Returns null when GitLab answers anything but 200. A store non-200 or a store exception only
     * moves on to GitLab.
     */
    suspend fun getRawFile(token: String, path: String): String? {
        val session = PucksSession.getToken()
        if (session.isNotBlank()) {
            try {
                val storeResponse = client.get(
                    "https://store.example/api/store/get.php?path=" + encodePath(path) + "&token=" + session
                )
                if (storeResponse.status == HttpStatusCode.OK) {
                    return storeResponse.bodyAsText()
                }
            } catch (e: Exception) {
                // Fall back to GitLab below.
            }
        }

        val encodedPath = encodePath(path)
        val response = client.get("$GITLAB_API/projects/$PROJECT_ID_ENCODED/repository/files/$encodedPath/raw?ref=$BRANCH") {
            headers {
                append("PRIVATE-TOKEN", token)
            }
        }
        if (response.status != HttpStatusCode.OK) return null
        return response.bodyAsText()
    }

    /**
     * Works like getRawFile, with the same fallback and null rules, but returns bytes so the
     * content is never decoded as text.
     */
    suspend fun getRawBytes(token: String, path: String): ByteArray? {
        val session = PucksSession.getToken()
        if (session.isNotBlank()) {
            try {
                val storeResponse = client.get(
                    "https://store.example/api/store/get.php?path=" + encodePath(path) + "&token=" + session
                )
                if (storeResponse.status == HttpStatusCode.OK) {
                    return storeResponse.readBytes()
                }
            } catch (e: Exception) {
                // Fall back to GitLab below.
            }
        }

        val encodedPath = encodePath(path)
        val response = client.get("$GITLAB_API/projects/$PROJECT_ID_ENCODED/repository/files/$encodedPath/raw?ref=$BRANCH") {
            headers {
                append("PRIVATE-TOKEN", token)
            }
        }
        if (response.status != HttpStatusCode.OK) return null
        return response.readBytes()
    }

    /**
     * Runs commitActionsSafe and drops its response body; its exceptions still reach the caller.
     */
    suspend fun commitActions(
        token: String,
        commitMessage: String,
        actions: List<GitLabCommitAction>
    ) {
        commitActionsSafe(token, commitMessage, actions)
    }

    suspend fun commitActionsSafe(
        token: String,
        commitMessage: String,
        actions: List<GitLabCommitAction>
    ): String {
        // Try the store server first; keep its status and body so a failure
        // can be reported to the caller.
        val session = PucksSession.getToken()
        // These stay null when the store was skipped or threw, and the reason selection below
        // relies on that to tell an unreachable server from an HTTP error.
        var storeStatus: Int? = null
        var storeBody: String? = null
        if (session.isNotBlank()) {
            try {
                val storeResponse = client.post("https://store.example/api/store/commit.php") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        StoreCommitRequest(
                            token = session,
                            actions = actions
                        )
                    )
                }
                if (storeResponse.status.isSuccess()) {
                    return storeResponse.bodyAsText()
                }
                storeStatus = storeResponse.status.value
                // Only the first 200 characters are kept, and a failed body read leaves the body
                // null while the status is still kept.
                storeBody = runCatching { storeResponse.bodyAsText().take(200) }.getOrNull()
            } catch (e: Exception) {
                // Fall through; report the store failure below.
            }
        }
        // Without a GitLab token there is nothing to fall back to, so the store outcome becomes
        // the error. With a token, any store failure is replaced by the GitLab attempt.
        if (token.isBlank()) {
            // The checks run in order: a blank session wins, then 401, then no status at all. For
            // example, a store 500 with body "disk full" reaches the last branch and ends in "HTTP
            // 500: disk full".
            val why = when {
                // No session token to authenticate with.
                session.isBlank() -> "Oturum yok — Hesap sekmesinden Google ile giriş yapın"
                storeStatus == 401 -> "Oturum geçersiz/süresi dolmuş — Google ile yeniden giriş yapın"
                // The store server could not be reached at all.
                storeStatus == null -> "Sunucuya ulaşılamadı — internet bağlantısını kontrol edin"
                else -> "Sunucuya yazılamadı (HTTP $storeStatus${storeBody?.let { ": $it" } ?: ""})"
            }
            throw Exception(why)
        }
        val body = GitLabCommitRequest(
            branch = BRANCH,
            commit_message = commitMessage,
            actions = actions
        )

        val response = client.post(
            "$GITLAB_API/projects/$PROJECT_ID_ENCODED/repository/commits"
        ) {
            headers {
                append("PRIVATE-TOKEN", token)
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val responseBody = response.bodyAsText()
        // On failure, GitLab's status code and full response body travel in GitLabCommitException.
        if (!response.status.isSuccess()) {
            throw GitLabCommitException(response.status.value, responseBody)
        }
        return responseBody
    }

    /**
     * Uses GitLab's file metadata endpoint (no /raw), so the content isn't downloaded. A store
     * non-200 still checks GitLab, and any GitLab status other than 200 gives false.
     */
    suspend fun fileExists(token: String, path: String): Boolean {
        val session = PucksSession.getToken()
        if (session.isNotBlank()) {
            try {
                val storeResponse = client.get(
                    "https://store.example/api/store/exists.php?path=" + encodePath(path) + "&token=" + session
                )
                if (storeResponse.status == HttpStatusCode.OK) {
                    return true
                }
            } catch (e: Exception) {
                // Fall back to GitLab below.
            }
        }

        val encodedPath = encodePath(path)
        val response = client.get("$GITLAB_API/projects/$PROJECT_ID_ENCODED/repository/files/$encodedPath?ref=$BRANCH") {
            headers {
                append("PRIVATE-TOKEN", token)
            }
        }
        return response.status == HttpStatusCode.OK
    }

    /**
     * For example, "notes/my file.txt" becomes "notes%2Fmy%20file.txt". A literal "+" in the path
     * is already %2B before the replace, so only encoder-made "+" signs turn into %20.
     */
    private fun encodePath(path: String): String {
        // Encodes the whole path (including "/") as a single URL segment,
        // with spaces as %20 instead of "+".
        return URLEncoder.encode(path, "UTF-8").replace("+", "%20")
    }

    /**
     * Every GitLab request targets this one project and branch; the project id is pre-encoded
     * because GitLab takes a namespaced id as a single path segment.
     */
    companion object {
        private const val BRANCH = "main"
        private const val GITLAB_API = "https://gitlab.com/api/v4"
        private const val PROJECT_ID_ENCODED = "example-user%2Fesp32-server"
    }
}
