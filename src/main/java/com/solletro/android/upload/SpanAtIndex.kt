/*
 * Adapts an item-based span function to the index-based form that lazy grid span callbacks take,
 * by looking up items.
 */
package com.solletro.android.upload

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Verilen indeksteki öğenin grid genişliği. */
private class SpanAtIndex(
    private val span: (LazyGridItemSpanScope, GifCatalogItem) -> GridItemSpan,
    private val items: List<GifCatalogItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope passes through so span can read its line limits.
        return span(scope, items[index])
    }
}
