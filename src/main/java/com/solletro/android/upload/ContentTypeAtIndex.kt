/*
 * Turns an item-based content-type function into an index-based one by indexing into items.
 */
package com.solletro.android.upload

/** Verilen indeksteki öğenin içerik tipi. */
private class ContentTypeAtIndex(
    private val contentType: (GifCatalogItem) -> Any?,
    private val items: List<GifCatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
