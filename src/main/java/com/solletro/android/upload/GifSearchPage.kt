package com.solletro.android.upload

/**
 * One page of search results. [nextOffset] is the offset to request the next page with,
 * or null if there is none; [hasMore] tells whether more results are available.
 */
data class GifSearchPage(
    val items: List<GifCatalogItem>,
    val nextOffset: Int?,
    val hasMore: Boolean
)
