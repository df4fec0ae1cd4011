/*
 * Looks up stock quotes for each distinct symbol at the same time on the IO dispatcher. For each
 * symbol it tries the wrapped providers in list order until one returns data. When none succeeds,
 * each provider's error for that symbol is recorded and joined into one debug message. Results are
 * merged only after every lookup has finished.
 */
package com.solletro.android.features.plugins

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CompositeStockPriceProvider(
    private val providers: List<StockPriceProvider>
) : StockPriceProvider {

    override suspend fun fetch(symbols: List<String>): StockFetchResult = coroutineScope {
        val stocks = mutableListOf<StockItem>()
        val failedSymbols = mutableListOf<String>()
        val debugErrors = mutableMapOf<String, String>()

        // Fetch all symbols in parallel
        val deferredResults = symbols.distinct().map { symbol ->
            async(Dispatchers.IO) {
                // Stays null if every provider returns no stocks or throws. With an empty
                // providers list it is always null, so the symbol fails with an empty message.
                var successItem: StockItem? = null
                val errorAggregate = mutableListOf<String>()

                // Try each provider sequentially until one succeeds for this specific symbol
                for (provider in providers) {
                    try {
                        val result = provider.fetch(listOf(symbol))
                        if (result.stocks.isNotEmpty()) {
                            // Each call asks for one symbol, so only the first stock returned is
                            // kept.
                            successItem = result.stocks.first()
                            break
                        } else {
                            // Uses the provider's own error for this symbol when it gives one, and
                            // "No data" otherwise.
                            val err = result.debugErrors[symbol] ?: "No data"
                            errorAggregate.add("${provider.javaClass.simpleName}: $err")
                        }
                    } catch (e: Exception) {
                        errorAggregate.add("${provider.javaClass.simpleName}: ${e.localizedMessage}")
                    }
                }
                Triple(symbol, successItem, errorAggregate)
            }
        }

        // The shared mutable lists are filled here, in one coroutine, not inside the async blocks.
        // awaitAll keeps the order of the distinct symbols.
        deferredResults.awaitAll().forEach { (symbol, successItem, errorAggregate) ->
            if (successItem != null) {
                stocks.add(successItem)
            } else {
                failedSymbols.add(symbol)
                // With two failing providers A and B, this gives "A: timeout | B: No data".
                debugErrors[symbol] = errorAggregate.joinToString(" | ")
            }
        }

        StockFetchResult(stocks = stocks, failedSymbols = failedSymbols, debugErrors = debugErrors)
    }
}
