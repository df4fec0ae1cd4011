/*
 * Holds the GIF catalog screen's state. The defaults are an empty, idle list with hasMore true and
 * nextOffset 0, the offset the search functions take for a first page.
 */
package com.solletro.android.upload

data class GifCatalogUiState(
    val items: List<GifCatalogItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val nextOffset: Int? = 0,
    val error: String? = null,
    val selectedCategory: GifCategory = GifCategory.All,
    val query: String = "",
)
