package com.solletro.android.features.plugins

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * GET for the Yahoo and Stooq price providers. A status outside 2xx throws, so the caller moves
 * on to its next URL or provider.
 */
internal fun requestStockText(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 PUCKS")
        val code = connection.responseCode
        if (code !in 200..299) throw java.io.IOException("HTTP $code")
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/** True when a Yahoo chart body holds at least one result. */
internal fun hasYahooResult(text: String): Boolean =
    JSONObject(text).optJSONObject("chart")?.optJSONArray("result")?.let { it.length() > 0 } ?: false

/** Dot-decimal text with [decimals] places whatever the device locale, as the device parses it. */
internal fun Double.toInvariant(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", this)
