package com.solletro.android.features.plugins

/**
 * Quotes and failures sit side by side, so a fetch can partly succeed.
 */
data class StockFetchResult(
    val stocks: List<StockItem>,
    /** Symbols that failed to fetch. */
    val failedSymbols: List<String>,
    /** symbol → error description, for debug display. */
    val debugErrors: Map<String, String>
)
