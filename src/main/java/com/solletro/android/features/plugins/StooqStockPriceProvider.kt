/*
 * Fetches daily close prices from the Stooq CSV endpoint for ".IS" tickers, one parallel IO
 * request per distinct symbol. fetch hands each symbol to fetchOne and sorts the outcomes into
 * stock items, failed tickers and per-ticker error messages.
 */
package com.solletro.android.features.plugins

import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class StooqStockPriceProvider : StockPriceProvider {

    override suspend fun fetch(symbols: List<String>): StockFetchResult = coroutineScope {
        val stocks = mutableListOf<StockItem>()
        val failedTickers = mutableListOf<String>()
        val debugErrors = mutableMapOf<String, String>()
        // Duplicates are dropped, so each ticker is requested once and reported once.
        val distinctSymbols = symbols.distinct()
        
        val results = distinctSymbols.map { symbol ->
            async(Dispatchers.IO) {
                // runCatching stops one failing request from cancelling the scope and its sibling
                // requests, so the error can be recorded for that symbol alone.
                symbol to runCatching { fetchOne(symbol) }
            }
        }.awaitAll()

        results.forEach { (symbol, result) ->
            val err = result.exceptionOrNull()
            if (err == null) {
                val item = result.getOrNull()
                // A null item means the symbol did not end in ".IS" or had no parseable close
                // price.
                if (item != null) {
                    stocks += item
                } else {
                    failedTickers += symbol
                    debugErrors[symbol] = "Stooq: Symbol returned null result"
                }
            } else {
                failedTickers += symbol
                debugErrors[symbol] = "Stooq: ${err.localizedMessage}"
            }
        }
        
        StockFetchResult(stocks, failedTickers, debugErrors)
    }

    private fun fetchOne(symbol: String): StockItem? {
        // Symbols without a ".IS" suffix (any case) return null and are counted as failed.
        if (!symbol.endsWith(".IS", ignoreCase = true)) return null
        val code = symbol.dropLast(".IS".length).lowercase(Locale.US)
        // URLEncoder writes spaces as "+", so they become %20; for example, THYAO.IS turns into
        // thyao.tr.
        val stooqSymbol = URLEncoder.encode("$code.tr", "UTF-8").replace("+", "%20")
        val text = requestStockText("https://stooq.com/q/d/l/?s=$stooqSymbol&i=d")
        
        // Skip the CSV header; the close price is the fifth column
        val allCloses = text.lineSequence()
            .drop(1)
            .mapNotNull { line -> line.split(',').getOrNull(4)?.toDoubleOrNull() }
            .toList()
            
        if (allCloses.isEmpty()) return null
        // Only the last 30 closes are kept as the item's history.
        val recentCloses = allCloses.takeLast(30)
        val latest = recentCloses.last()
        // With a single close, previous falls back to latest, giving a delta of 0 and a trend of
        // 0.
        val previous = recentCloses.dropLast(1).lastOrNull() ?: latest
        val delta = latest - previous
        // The small tolerance treats floating-point noise as no change.
        val trend = when {
            delta > 0.000001 -> 1
            delta < -0.000001 -> -1
            else -> 0
        }
        // The percent change is 0 when previous is not positive; for example, a move from 10.0 to
        // 10.5 gives a delta of 0.5, 5.0 percent and a trend of 1.
        return StockItem(symbol.uppercase(Locale.US), symbol.uppercase(Locale.US), latest, "TRY", delta, if (previous > 0) delta / previous * 100.0 else 0.0, trend, recentCloses)
    }
}
