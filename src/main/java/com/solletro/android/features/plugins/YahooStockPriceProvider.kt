/*
 * Fetches quotes for a list of ticker symbols from the Yahoo Finance chart endpoint and turns each
 * one into a StockItem with price, change, direction and a sparkline of daily closes. fetch runs
 * fetchOne for each distinct symbol concurrently on the IO dispatcher and waits for all of them.
 * It then sorts the outcomes into successes and failures, with a debug message for each failed
 * symbol.
 */
package com.solletro.android.features.plugins

import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

class YahooStockPriceProvider : StockPriceProvider {
    override suspend fun fetch(symbols: List<String>): StockFetchResult = coroutineScope {
        val stocks = mutableListOf<StockItem>()
        val failed = mutableListOf<String>()
        val debugMap = mutableMapOf<String, String>()

        // distinct() means a repeated symbol is requested once. runCatching inside each async
        // keeps one failing symbol from cancelling the others in the coroutineScope.
        val results = symbols.distinct().map { symbol ->
            async(Dispatchers.IO) {
                symbol to runCatching { fetchOne(symbol) }
            }
        }.awaitAll()

        results.forEach { (symbol, result) ->
            val error = result.exceptionOrNull()
            if (error != null) {
                failed += symbol
                debugMap[symbol] = "Yahoo: ${error.localizedMessage}"
                return@forEach
            }
            
            val item = result.getOrNull()
            if (item != null) {
                stocks += item
            } else {
                failed += symbol
                debugMap[symbol] = "Yahoo: Symbol returned null result"
            }
        }

        StockFetchResult(stocks, failed, debugMap)
    }

    private fun fetchOne(symbol: String): StockItem? {
        val encodedSymbol = URLEncoder.encode(symbol, "UTF-8").replace("+", "%20")
        // The one-month range is tried first; the five-day range is the fallback.
        val urls = listOf(
            "https://query1.finance.yahoo.com/v8/finance/chart/$encodedSymbol?range=1mo&interval=1d",
            "https://query1.finance.yahoo.com/v8/finance/chart/$encodedSymbol?range=5d&interval=1d"
        )
        // A URL is skipped if its request throws or hasYahooResult rejects the text. The search is
        // lazy, so the five-day URL is requested only when the one-month URL fails.
        val text = urls.firstNotNullOfOrNull { url ->
            runCatching { requestStockText(url).takeIf { hasYahooResult(it) } }.getOrNull()
        } ?: return null
        // This parsing is outside runCatching. A missing chart or result throws out of fetchOne,
        // and fetch records the exception message as a failure.
        val result = JSONObject(text)
            .getJSONObject("chart")
            .getJSONArray("result")
            .getJSONObject(0)
        val meta = result.getJSONObject("meta")
        val price = meta.optDouble("regularMarketPrice", Double.NaN).finiteOrNull() ?: return null
        // A missing indicators block gives an empty sparkline instead of a failure. Null and
        // non-finite closes are dropped.
        val sparkline = runCatching {
            val indicators = result.getJSONObject("indicators")
            val quote = indicators.getJSONArray("quote").getJSONObject(0)
            val closes = quote.getJSONArray("close")
            buildList {
                for (i in 0 until closes.length()) {
                    if (closes.isNull(i)) continue
                    closes.optDouble(i, Double.NaN).finiteOrNull()?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
        // Example: price 105 and previousClose 100 give change 5 and changePercent 5.0. With no
        // previousClose the change is 0.
        val previousClose = meta.optDouble("previousClose", price)
        val change = price - previousClose
        val changePercent = if (previousClose > 0) change / previousClose * 100 else 0.0
        return StockItem(
            symbol = symbol.uppercase(Locale.US),
            displayName = meta.optString("symbol", symbol).uppercase(Locale.US),
            price = price,
            currency = meta.optString("currency", ""),
            change = change,
            changePercent = changePercent,
            direction = when {
                // Changes within ±1e-6 count as flat.
                change > 1e-6 -> 1
                change < -1e-6 -> -1
                else -> 0
            },
            sparkline = sparkline
        )
    }

    private fun Double.finiteOrNull(): Double? = takeIf { it.isFinite() }
}
