/*
 * Pairs a symbol with an on/off flag that defaults to enabled.
 */
package com.solletro.android.features.plugins

data class StockSymbolSetting(
    val symbol: String,
    val enabled: Boolean = true,
)
