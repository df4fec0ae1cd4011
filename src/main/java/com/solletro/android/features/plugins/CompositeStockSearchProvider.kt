/*
 * Searches the remote provider and then the fallback, with remote hits first. Later duplicates are
 * dropped by case-insensitive symbol and the list is capped at 15. A remote failure just means no
 * remote results.
 */
package com.solletro.android.features.plugins

import java.util.Locale

class CompositeStockSearchProvider(
    private val remote: StockSearchProvider = YahooStockSearchProvider(),
    private val fallback: StockSearchProvider = LocalStockSearchProvider()
) : StockSearchProvider {
    override suspend fun search(query: String): List<StockSearchResult> {
        val remoteResults = runCatching { remote.search(query) }
            .getOrDefault(emptyList())
        val localResults = fallback.search(query)
        return (remoteResults + localResults)
            .distinctBy { it.symbol.uppercase(Locale.US) }
            .take(15)
    }
}
