/*
 * Searches Yahoo Finance for securities that match free text and maps the returned quotes to
 * StockSearchResult entries. search makes one blocking HTTP GET with 5-second connect and read
 * timeouts. It returns an empty list on a non-2xx status or when the quotes array is missing.
 * Otherwise it keeps, in response order, only equities, ETFs and mutual funds that have a
 * non-blank symbol.
 */
package com.solletro.android.features.plugins

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class YahooStockSearchProvider : StockSearchProvider {
    override suspend fun search(query: String): List<StockSearchResult> {
        // The encoder turns spaces into '+', which is rewritten to %20 so the query carries
        // percent-encoded spaces.
        val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        val connection = URL("https://query1.finance.yahoo.com/v1/finance/search?q=$encoded&quotesCount=12&newsCount=0&enableFuzzyQuery=true")
            .openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("User-Agent", "Mozilla/5.0 PUCKS")
            }
            if (connection.responseCode !in 200..299) return emptyList()
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val quotes = JSONObject(text).optJSONArray("quotes") ?: return emptyList()
            return buildList {
                for (i in 0 until quotes.length()) {
                    val item = quotes.optJSONObject(i) ?: continue
                    val symbol = item.optString("symbol").trim()
                    val quoteType = item.optString("quoteType")
                    if (symbol.isBlank() || quoteType !in setOf("EQUITY", "ETF", "MUTUALFUND")) continue
                    // Blank fields fall back in chains: exchange goes to the exchange code and
                    // then to "Unknown", and name goes to shortname and then to the symbol itself.
                    val exchange = item.optString("exchDisp").ifBlank { item.optString("exchange") }
                    add(
                        StockSearchResult(
                            symbol = symbol,
                            name = item.optString("longname").ifBlank { item.optString("shortname") }.ifBlank { symbol },
                            exchange = exchange.ifBlank { "Unknown" },
                            currency = item.optString("currency").ifBlank {
                                // A ".IS" suffix, such as ABC.IS, defaults a missing currency to
                                // TRY and forces the country to Turkey whatever the response says.
                                if (symbol.endsWith(".IS", ignoreCase = true)) "TRY" else "USD"
                            },
                            country = when {
                                symbol.endsWith(".IS", ignoreCase = true) -> "Turkey"
                                else -> item.optString("country").ifBlank { "Worldwide" }
                            }
                        )
                    )
                }
            }
        } finally {
            // Disconnecting in finally releases the connection on early returns and on exceptions.
            // Nothing here catches those exceptions, so they reach the caller.
            connection.disconnect()
        }
    }
}
