/*
 * Keeps a most-recent-first list of Wi-Fi SSID and password pairs as one JSON array string in
 * private shared preferences, and parses standard WIFI: QR text into the same pair type. All reads
 * go through list, and save and remove each rebuild the whole array from its result before writing
 * it back. Because of that, a stored value that fails to parse is replaced rather than merged.
 */
package com.solletro.android.features.provisioning

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers Wi-Fi networks (SSID and password) in shared preferences, most recent first,
 * keeping at most [LIMIT] entries.
 */
object ProvisionedWifiStore {

    data class SavedNetwork(val ssid: String, val password: String)

    private const val PREFS = "esp_wifi_memory"
    private const val KEY = "networks"
    private const val LIMIT = 10

    fun list(context: Context): List<SavedNetwork> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            // Entries that are not JSON objects, or whose ssid is blank, are skipped.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                val ssid = obj.optString("ssid")
                if (ssid.isBlank()) null else SavedNetwork(ssid, obj.optString("password"))
            }
        } catch (e: Exception) {
            // A stored string that is not a valid JSON array is treated as having no saved
            // networks.
            emptyList()
        }
    }

    /** Upserts [ssid] with [password] as the most-recently-used entry. No-op for blank SSIDs. */
    fun save(context: Context, ssid: String, password: String) {
        if (ssid.isBlank()) return
        // Removing any entry with the same SSID and then prepending moves that network to the
        // front. With 10 stored and a new SSID, take(LIMIT) drops the last, oldest entry.
        val updated = (listOf(SavedNetwork(ssid, password)) + list(context).filterNot { it.ssid == ssid })
            .take(LIMIT)
        val arr = JSONArray()
        updated.forEach { arr.put(JSONObject().put("ssid", it.ssid).put("password", it.password)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /** Removes a stored network. */
    fun remove(context: Context, ssid: String) {
        val remaining = list(context).filterNot { it.ssid == ssid }
        val arr = JSONArray()
        remaining.forEach { arr.put(JSONObject().put("ssid", it.ssid).put("password", it.password)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Parses a standard `WIFI:` QR payload, e.g.
     * `WIFI:T:WPA;S:MyNet;P:secret;H:false;;` — returns the SSID/password, or null if [raw] isn't a
     * Wi-Fi QR or has no SSID. Honors `\` escapes inside fields.
     */
    fun parseWifiQr(raw: String?): SavedNetwork? {
        val content = raw?.trim() ?: return null
        if (!content.startsWith("WIFI:", ignoreCase = true)) return null
        val fields = HashMap<String, String>()
        // Index 5 is just past the five-character WIFI: prefix.
        var i = 5
        while (i < content.length) {
            val colon = content.indexOf(':', i).takeIf { it >= 0 } ?: break
            val key = content.substring(i, colon).uppercase()
            val value = StringBuilder()
            i = colon + 1
            while (i < content.length) {
                val c = content[i]
                when {
                    // A backslash copies the next character literally, so S:My\;Net gives My;Net.
                    // A lone trailing backslash falls to the else branch and is kept as is.
                    c == '\\' && i + 1 < content.length -> { value.append(content[i + 1]); i += 2 }
                    c == ';' -> { i++; break }
                    else -> { value.append(c); i++ }
                }
            }
            // A field with no closing semicolon ends at the end of the string, and a repeated key
            // keeps its last value.
            fields[key] = value.toString()
        }
        val ssid = fields["S"] ?: return null
        if (ssid.isBlank()) return null
        // A missing P field gives an empty password.
        return SavedNetwork(ssid = ssid, password = fields["P"] ?: "")
    }
}
