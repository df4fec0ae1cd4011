/*
 * Looks up lyrics for a track from the lrclib web API and returns them as a list of pairs built by
 * parseLrc or synthesizeTimedLyricsFromPlainLyrics. The title and artist are normalised by
 * cleanTrackText first. An exact-match get request is tried, then a search request if no synced
 * lyrics came back. Each request goes through httpGetJson, and describeHttp turns its result into
 * a debug string. That string, with any JSON parse error, is written to karaokeFetchDbg before
 * updateKaraokeDbg is called.
 */
package com.solletro.android.features.plugins

import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Synced lyrics win over plain ones, and plain ones are spread over durMs. An empty list means
 * nothing usable was found.
 */
internal suspend fun MediaNotificationService.fetchSyncedLyrics(title: String, artist: String, durMs: Long): List<Pair<Long, String>> {
        var lastHttp = "lastHttp=not_started"
        var lastParseError = ""
        var sawNetworkFailure = false
        var bestPlainSource = ""
        // A failure counts as a network failure only when no HTTP status arrived, meaning the
        // request threw. An HTTP 404 sets error but keeps its statusCode, so it does not count.
        fun rememberHttp(r: MediaNotificationService.LyricsHttpResult) {
            lastHttp = describeHttp(r)
            if (r.statusCode == null && r.error != null) {
                sawNetworkFailure = true
            }
        }

        // If cleaning strips everything, the raw text is used, so a title that is only "(Official
        // Video)" is still sent as is.
        val cleanTitle = cleanTrackText(title).ifBlank { title }
        val cleanArtist = cleanTrackText(artist).ifBlank { artist }
        var synced: String? = null
        var bestPlain: String? = null
        // Try /api/get first (exact match)
        if (cleanArtist.isNotBlank()) {
            val r = httpGetJson("https://lrclib.net/api/get?artist_name=${enc(cleanArtist)}&track_name=${enc(cleanTitle)}", endpoint = "lrclib_get")
            rememberHttp(r)
            val json = r.body
            if (json != null) {
                try {
                    val obj = JSONObject(json)
                    val syncedText = obj.optString("syncedLyrics")
                    val plain = obj.optString("plainLyrics")
                    if (syncedText.isNotBlank()) {
                        synced = syncedText
                    } else if (plain.isNotBlank()) {
                        bestPlain = plain
                        bestPlainSource = "lrclib_get"
                    }
                } catch (e: Throwable) {
                    lastParseError = "parse_error=${e.javaClass.simpleName}: ${e.message}"
                }
            }
        }

        // Fall back to /api/search
        if (synced == null) {
            val q = enc(cleanTitle)
            val qa = enc(cleanArtist)
            val r2 = httpGetJson("https://lrclib.net/api/search?track_name=$q&artist_name=$qa", endpoint = "lrclib_search")
            rememberHttp(r2)
            val json2 = r2.body
            if (json2 != null) {
                try {
                    val arr = JSONArray(json2)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val syncedText = obj.optString("syncedLyrics")
                        val plain = obj.optString("plainLyrics")
                        // Keeps the first non-blank plain text, and never replaces plain text
                        // already taken from the get call.
                        if (bestPlain == null && plain.isNotBlank()) {
                            bestPlain = plain
                            bestPlainSource = "lrclib_search"
                        }
                        // Stops at the first result with synced lyrics, so later results are never
                        // checked.
                        if (syncedText.isNotBlank()) {
                            synced = syncedText
                            break
                        }
                    }
                } catch (e: Throwable) {
                    lastParseError = "parse_error=${e.javaClass.simpleName}: ${e.message}"
                }
            }
        }
        return if (synced != null) {
            karaokeFetchDbg = "lyrics_source=synced $lastHttp $lastParseError".trim()
            updateKaraokeDbg()
            val list = parseLrc(synced)
            // A synced text that parses to nothing is still returned as an empty list, without
            // falling back to plain lyrics.
            if (list.isEmpty()) {
                karaokeFetchDbg = "lyrics_source=synced parse_empty $lastHttp $lastParseError".trim()
                updateKaraokeDbg()
            }
            list
        } else if (bestPlain != null) {
            karaokeFetchDbg = "lyrics_source=plain_fallback source=$bestPlainSource $lastHttp $lastParseError".trim()
            updateKaraokeDbg()
            synthesizeTimedLyricsFromPlainLyrics(bestPlain, durMs)
        } else {
            // A request that threw is reported as a network error, even if the other request got
            // an HTTP answer.
            val reason = if (sawNetworkFailure) "lyrics_network_error" else "lyrics_not_found"
            karaokeFetchDbg = "$reason title='$title' artist='$artist' $lastHttp $lastParseError".trim()
            updateKaraokeDbg()
            emptyList()
        }
    }

private fun describeHttp(r: MediaNotificationService.LyricsHttpResult): String {
    // Any error text wins over the status. A success gives "HTTP_200", and a failed status gives
    // the same "HTTP_404" style text from error.
    val status = r.error ?: r.statusCode?.let { "HTTP_$it" } ?: "no_status"
    return "lastHttp=$status endpoint=${r.endpoint} network=${r.networkUsed}"
}

private suspend fun MediaNotificationService.httpGetJson(urlStr: String, endpoint: String): MediaNotificationService.LyricsHttpResult {
    return try {
        val client = lyricsClient()
        val statement = client.prepareGet(urlStr) {
            header("Accept", "application/json")
            header("Cache-Control", "no-store")
            header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Mobile Safari/537.36")
        }
        val resp = statement.execute()
        val code = resp.status.value
        // The body is read only for 2xx answers, so callers see null for every other status.
        val body = if (resp.status.isSuccess()) resp.bodyAsText() else null
        MediaNotificationService.LyricsHttpResult(
            body = body,
            statusCode = code,
            error = if (resp.status.isSuccess()) null else "HTTP_$code",
            networkUsed = "ktor_okhttp",
            endpoint = endpoint
        )
    } catch (e: Exception) {
        // Any exception leaves statusCode null, which rememberHttp treats as a network failure.
        MediaNotificationService.LyricsHttpResult(
            body = null,
            statusCode = null,
            error = "${e.javaClass.simpleName}: ${e.message}",
            networkUsed = "ktor_okhttp_failed",
            endpoint = endpoint
        )
    }
}

/**
 * Form encoding, so a space becomes "+" and "&" becomes "%26" in the query.
 */
private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

private fun cleanTrackText(s: String): String {
    var out = s
    // Curly quotes become straight ones so that apostrophes match stored titles.
    out = out.replace('\u2019', '\'').replace('\u2018', '\'')
    out = out.replace('\u201c', '"').replace('\u201d', '"')
    // Remove common "official/video" suffixes in brackets.
    out = out.replace(Regex("(?i)\\s*[\\(\\[](official|lyric|lyrics|audio|video|visualizer|mv|hd|4k|remaster(ed)?|live|explicit)[^\\)\\]]*[\\)\\]]"), "")
    // Remove "(Feat. X)" for matching.
    out = out.replace(Regex("(?i)\\s*\\(feat\\.?[^\\)]*\\)"), "")
    // Drop "- Topic" suffix for uploader-ish text.
    out = out.replace(Regex("(?i)\\s*-\\s*topic\\s*$"), "")
    // Collapse whitespace.
    out = out.replace(Regex("\\s{2,}"), " ")
    // Trimming removes the space that collapsing can leave at either end.
    return out.trim()
}
