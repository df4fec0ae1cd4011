/*
 * Sorts plugin market items by lowercased name, so "apple" precedes "Banana".
 */
package com.solletro.android.features.screenmarket

class PluginItemNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val lambda = { item: PluginMarketItem -> item.name.lowercase() }
        // Either argument that is not a PluginMarketItem fails this cast.
        val v1 = lambda(a as PluginMarketItem)
        val v2 = lambda(b as PluginMarketItem)
        return compareValues(v1, v2)
    }
}
