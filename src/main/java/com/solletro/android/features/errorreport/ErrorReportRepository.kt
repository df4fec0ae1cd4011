/*
 * Sends an error report as a JSON POST to a fixed endpoint. If that attempt does not return HTTP
 * 200, it falls back to adding a quoted CSV row to a file in a GitLab repository through
 * GitLabFriendApi. The string overload trims the name and description, wraps them in an
 * ErrorReportDraft, and turns any thrown exception into a SubmitResult message. The fallback reads
 * the existing file and makes sure it starts with the header and ends in one newline. It then
 * commits the whole new content as a single create or update action.
 */
package com.solletro.android.features.errorreport

import com.solletro.android.friends.GitLabCommitAction
import com.solletro.android.friends.GitLabFriendApi
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ErrorReportRepository(
    private val gitLabApi: GitLabFriendApi = GitLabFriendApi()
) {
    private val httpClient = HttpClient()

    /**
     * Returns normally when either path succeeds, and an exception from the fallback propagates to
     * the caller.
     */
    suspend fun submitReport(report: ErrorReportDraft) {
        val sentToServer = postToPucksApi(report)

        if (sentToServer) return

        submitViaGitLab(report)
    }

    /**
     * The form's call: name and description are sent trimmed, and the outcome comes back as the
     * status line's text instead of an exception.
     */
    suspend fun submitReport(errorName: String, severity: String, source: String, description: String): SubmitResult =
        runCatching { submitReport(ErrorReportDraft(errorName.trim(), severity, source, description.trim())) }.fold(
            onSuccess = { SubmitResult(true, "Hata bildirimi gönderildi.") },
            onFailure = { SubmitResult(false, "Hata bildirimi kaydedilemedi: ${it.message ?: "Bilinmeyen hata"}") },
        )

    data class SubmitResult(val success: Boolean, val message: String)

    private suspend fun postToPucksApi(
        report: ErrorReportDraft
    ): Boolean {
        // Any exception while building or sending the request becomes false, so network errors
        // lead to the fallback instead of failing here.
        return try {
            val payload = buildJsonObject {
                put("source", "android")
                put("log", report.description)
                put(
                    "meta",
                    buildJsonObject {
                        put("ts", Instant.now().toString())
                        put("errorName", report.errorName)
                        put("severity", report.severity)
                        put("origin", report.source)
                    }
                )
            }

            val response = httpClient.post(API_ENDPOINT) {
                contentType(ContentType.Application.Json)
                setBody(Json.encodeToString(JsonObject.serializer(), payload))
            }

            // Only exactly 200 counts as sent, so another success code such as 201 still triggers
            // the fallback.
            response.status == HttpStatusCode.OK
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun submitViaGitLab(report: ErrorReportDraft) {
        // No GitLab token is configured in this build, so this fallback fails.
        val token = ""
        if (token.isBlank()) {
            throw IllegalStateException(
                "Rapor gönderilemedi: sunucu erişilemedi ve GitLab token yok."
            )
        }

        // A missing file reads as empty, and normalizeExistingCsv turns that into just the header
        // line.
        val existingCsv = gitLabApi.getRawFile(token, REPORT_PATH).orEmpty()
        val fileExists = gitLabApi.fileExists(token, REPORT_PATH)

        val normalizedExisting = normalizeExistingCsv(existingCsv)
        // The whole file is rewritten with the new row appended, not just the new row.
        val updatedContent = normalizedExisting + csvLine(report)

        gitLabApi.commitActionsSafe(
            token = token,
            commitMessage = "Add Android error report",
            actions = listOf(
                GitLabCommitAction(
                    action = if (fileExists) "update" else "create",
                    file_path = REPORT_PATH,
                    content = updatedContent
                )
            )
        )
    }

    /**
     * For example, "a\nb\r\n" is trimmed to "a\nb", which lacks the header, so the result is the
     * header, then "a", "b" and one final newline.
     */
    private fun normalizeExistingCsv(existing: String): String {
        if (existing.isBlank()) return "$HEADER\n"

        val trimmed = existing.trimEnd('\r', '\n')
        // Only the prefix is checked, so a first line that merely begins with the header text is
        // kept unchanged.
        val withHeader = if (trimmed.startsWith(HEADER)) {
            trimmed
        } else {
            "$HEADER\n$trimmed"
        }

        return "$withHeader\n"
    }

    private fun csvLine(report: ErrorReportDraft): String {
        // This ISO-8601 UTC time is read separately from the one in the JSON meta, so the two can
        // differ.
        val createdAt = Instant.now().toString()
        return listOf(
            createdAt,
            report.errorName,
            report.severity,
            report.source,
            report.description
        ).joinToString(",") { value -> value.csvCell() } + "\n"
    }

    /**
     * The text say "hi" becomes "say ""hi""", which keeps commas, quotes and newlines inside one
     * cell.
     */
    private fun String.csvCell(): String {
        val escaped = replace("\"", "\"\"")
        return "\"$escaped\""
    }

    companion object {
        private const val API_ENDPOINT = "https://reports.example/api/reports/submit.php"
        private const val REPORT_PATH = "server_data/reports/android_error_reports.csv"
        /**
         * The column order matches the field order in csvLine.
         */
        private const val HEADER = "created_at,hata_adi,hata_buyuklugu,kaynak,aciklama"
    }
}
