/*
 * Searches symbols matching a text query; declared to throw I/O and JSON parsing exceptions.
 */
package com.solletro.android.features.plugins

import java.io.IOException
import kotlin.jvm.Throws

import org.json.JSONException

interface StockSearchProvider {
    @Throws(IOException::class, JSONException::class)
    suspend fun search(query: String): List<StockSearchResult>
}
