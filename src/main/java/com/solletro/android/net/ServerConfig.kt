package com.solletro.android.net

import java.net.URLEncoder

/**
 * Central config for the data server.
 *
 * Primary  : Hostinger static files
 * Fallback : GitLab API raw file endpoint
 */
object ServerConfig {

    // ── Hostinger static files ─────────────────────────────────────────────
    const val BASE = "https://data-server.example/api"

    fun hostingerUrl(serverDataPath: String): String {
        // serverDataPath: "server_data/doviz.json"  →  strip the leading folder
        val rel = serverDataPath.removePrefix("server_data/").trimStart('/')
        // "server_data/doviz.json" becomes "$BASE/doviz.json"; a path without that folder only
        // loses its leading slashes.
        return "$BASE/$rel"
    }

    // ── GitLab API fallback ────────────────────────────────────────────────
    private const val GITLAB_API        = "https://gitlab.com/api/v4"
    private const val PROJECT_ID_ENCODED = "example-owner%2Fexample-repo"
    private const val BRANCH = "main"

    fun gitlabRawUrl(serverDataPath: String): String {
        // URLEncoder form-encodes, so spaces become "+" and are swapped for "%20". Slashes become
        // "%2F", so "server_data/doviz.json" turns into "server_data%2Fdoviz.json".
        val encoded = URLEncoder.encode(serverDataPath, "UTF-8").replace("+", "%20")
        return "$GITLAB_API/projects/$PROJECT_ID_ENCODED/repository/files/$encoded/raw?ref=$BRANCH"
    }

}
