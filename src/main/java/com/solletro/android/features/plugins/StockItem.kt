/*
 * Holds one quote's price, absolute and percent change and a direction value, plus optional
 * sparkline points.
 */
package com.solletro.android.features.plugins

data class StockItem(
    val symbol: String,
    val displayName: String,
    val price: Double,
    val currency: String,
    val change: Double,
    val changePercent: Double,
    val direction: Int,
    /** Sparkline data points, empty by default. */
    val sparkline: List<Double> = emptyList()
)
