/*
 * Immutable screen state for a stock list. It holds the configured symbols, the fetched quotes,
 * the failed symbols with their error text, the search results and the busy flags. Being a data
 * class, it is changed by making a copy.
 */
package com.solletro.android.features.plugins

data class BorsaUiState(
    val symbols: List<StockSymbolSetting> = listOf(
        StockSymbolSetting("THYAO.IS"),
        StockSymbolSetting("ASELS.IS"),
        StockSymbolSetting("AAPL", false),
        StockSymbolSetting("NVDA", false)
    ),
    val stocks: List<StockItem> = emptyList(),
    val failedSymbols: List<String> = emptyList(),
    val debugErrors: Map<String, String> = emptyMap(),
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val lastUpdated: String = "",
    val error: String? = null,
    val sendSuccess: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<StockSearchResult> = emptyList(),
    val isSearching: Boolean = false,
    val refreshIntervalMinutes: Int = 0,
    val autoCycle: Boolean = true,
    val cycleSeconds: Int = 30
)
