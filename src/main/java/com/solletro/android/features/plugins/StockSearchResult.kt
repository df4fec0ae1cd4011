/*
 * One search match, giving a symbol's name, exchange, currency and country.
 */
package com.solletro.android.features.plugins

data class StockSearchResult(
    val symbol: String,
    val name: String,
    val exchange: String,
    val currency: String,
    val country: String,
)
