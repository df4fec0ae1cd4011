/*
 * Searches a fixed in-memory list of US and Turkish listings as a StockSearchProvider, with no
 * network or stored state. Each search call trims and lowercases the query, then keeps every entry
 * whose symbol or name contains it.
 */
package com.solletro.android.features.plugins

import java.util.Locale

class LocalStockSearchProvider : StockSearchProvider {
    
    // Fixed list of US and Turkish stocks searched locally
    private val stocks = listOf(
        // US Tech
        StockSearchResult("AAPL", "Apple Inc.", "NASDAQ", "USD", "United States"),
        StockSearchResult("TSLA", "Tesla Inc.", "NASDAQ", "USD", "United States"),
        StockSearchResult("NVDA", "NVIDIA Corporation", "NASDAQ", "USD", "United States"),
        StockSearchResult("MSFT", "Microsoft Corporation", "NASDAQ", "USD", "United States"),
        StockSearchResult("GOOGL", "Alphabet Inc.", "NASDAQ", "USD", "United States"),
        StockSearchResult("AMZN", "Amazon.com Inc.", "NASDAQ", "USD", "United States"),
        
        // Turkish BIST (THYAO, ASELS, etc.)
        StockSearchResult("ASELS.IS", "ASELSAN", "BIST", "TRY", "Turkey"),
        StockSearchResult("THYAO.IS", "Türk Hava Yolları", "BIST", "TRY", "Turkey"),
        StockSearchResult("GARAN.IS", "Garanti BBVA", "BIST", "TRY", "Turkey"),
        StockSearchResult("KCHOL.IS", "Koç Holding", "BIST", "TRY", "Turkey"),
        StockSearchResult("SISE.IS", "Şişecam", "BIST", "TRY", "Turkey")
    )

    override suspend fun search(query: String): List<StockSearchResult> {
        // A blank query trims to empty, and every string contains the empty string, so search then
        // returns the whole list.
        val q = query.trim().lowercase(Locale.getDefault())
        return stocks.filter { 
            // This is a substring match on either field, e.g. "thy" finds THYAO.IS by symbol and
            // "holding" finds Koç Holding by name; results keep list order.
            it.symbol.lowercase(Locale.US).contains(q) || 
            it.name.lowercase(Locale.getDefault()).contains(q) 
        }
    }
}
