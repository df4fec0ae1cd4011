/*
 * Fetches quotes for a batch of symbols, reporting successes and failures together.
 */
package com.solletro.android.features.plugins

interface StockPriceProvider {
    suspend fun fetch(symbols: List<String>): StockFetchResult
}
