/*
 * Turns an item-based key function into an index-based one by looking up items.
 */
package com.solletro.android.upload

/** Verilen indeksteki öğenin grid anahtarı. */
private class KeyAtIndex(
    private val key: (GifCatalogItem) -> Any,
    private val items: List<GifCatalogItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
