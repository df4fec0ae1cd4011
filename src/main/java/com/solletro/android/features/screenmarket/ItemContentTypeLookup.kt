/*
 * Adapts a per-item content-type function into one indexed by list position.
 */
package com.solletro.android.features.screenmarket

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
