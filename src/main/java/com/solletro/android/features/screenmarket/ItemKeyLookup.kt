/*
 * Adapts a per-item key function into a lookup by list position.
 */
package com.solletro.android.features.screenmarket

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
