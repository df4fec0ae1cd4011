/*
 * Holds the paged GIF catalog screen state in one StateFlow and fills it from GifCatalogRepository
 * on viewModelScope. loadInitial cancels the tracked load, resets the state to a loading first
 * page at offset 0, then replaces the items with the result. search reuses loadInitial with the
 * current category. loadMore appends the page at the stored nextOffset, and refreshOne swaps one
 * matching item. Items are deduplicated by provider plus id. A failed first page clears the list,
 * while a failed later page keeps it and only sets error.
 */
package com.solletro.android.upload

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GifCatalogViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(GifCatalogUiState())
    val uiState: StateFlow<GifCatalogUiState> = _uiState.asStateFlow()

    /**
     * Job of the latest first-page or next-page load; loadInitial and onCleared cancel it, and
     * loadMore overwrites it with its own job.
     */
    private var loadJob: Job? = null

    fun loadInitial(category: GifCategory, query: String) {
        loadJob?.cancel()
        // Builds a fresh state instead of copying, so old items, error and isLoadingMore are
        // dropped before the new query runs.
        _uiState.value = GifCatalogUiState(
            isLoading = true,
            hasMore = true,
            nextOffset = 0,
            selectedCategory = category,
            query = query
        )
        loadJob = viewModelScope.launch {
            runCatching {
                loadPage(category, query, 0)
            }.onSuccess { page ->
                _uiState.update {
                    // The provider:id key keeps the first occurrence, so a GIF returned twice in
                    // one page appears once.
                    it.copy(
                        items = page.items.distinctBy { item -> "${item.provider}:${item.id}" },
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = page.hasMore,
                        nextOffset = page.nextOffset,
                        error = null
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown above, so a superseded load never writes this error; a
                // null nextOffset makes loadMore do nothing until the next loadInitial.
                _uiState.update {
                    it.copy(
                        items = emptyList(),
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = false,
                        nextOffset = null,
                        error = error.message ?: "Katalog yüklenemedi."
                    )
                }
            }
        }
    }

    fun search(query: String) {
        val state = _uiState.value
        // Keeps the selected category and restarts paging from offset 0 with the new query.
        loadInitial(state.selectedCategory, query)
    }

    fun loadMore() {
        val state = _uiState.value
        // A null nextOffset means paging ended or the first page failed, so nothing is requested.
        val offset = state.nextOffset ?: return
        // Blocks overlapping requests: while the first page or another page is loading, the call
        // returns without launching.
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return

        _uiState.update { it.copy(isLoadingMore = true, error = null) }
        // On success the page is appended to the current items and the combined list is
        // deduplicated; with 20 items held and a 20-item page sharing 2 keys, 38 remain.
        loadJob = viewModelScope.launch {
            runCatching {
                // Category, query and offset come from the snapshot taken when loadMore was
                // called, not from the state at completion.
                loadPage(state.selectedCategory, state.query, offset)
            }.onSuccess { page ->
                _uiState.update { current ->
                    current.copy(
                        items = (current.items + page.items).distinctBy { item -> "${item.provider}:${item.id}" },
                        isLoadingMore = false,
                        hasMore = page.hasMore,
                        nextOffset = page.nextOffset,
                        error = null
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Items, hasMore and nextOffset stay as they were, so a later loadMore retries the
                // same offset.
                _uiState.update {
                    it.copy(
                        isLoadingMore = false,
                        error = error.message ?: "Daha fazla GIF yüklenemedi."
                    )
                }
            }
        }
    }

    /** Reloads one item from its source and puts the fresh copy in its place. */
    fun refreshOne(item: GifCatalogItem) {
        // Runs outside loadJob, so a new load does not cancel it. runCatching swallows any failure
        // and leaves the list unchanged, and if the item is no longer listed the map replaces
        // nothing.
        viewModelScope.launch {
            runCatching { GifCatalogRepository.refreshItem(item) }.onSuccess { fresh ->
                _uiState.update { current ->
                    current.copy(items = current.items.map { if (it.provider == item.provider && it.id == item.id) fresh else it })
                }
            }
        }
    }

    override fun onCleared() {
        loadJob?.cancel()
        super.onCleared()
    }

    // Kaynak seçili değilse tüm sağlayıcılarda aranır, aksi halde yalnızca seçili kaynakta.
    private suspend fun loadPage(category: GifCategory, query: String, offset: Int): GifSearchPage {
        val source = category.source()
        return if (source == null) {
            GifCatalogRepository.searchAllPage(query, ALL_PAGE_SIZE, offset)
        } else {
            GifCatalogRepository.searchPage(source, query, PAGE_SIZE, offset)
        }
    }

    private companion object {
        /**
         * Request limits: 20 items from a single provider, 8 for the all-providers search.
         */
        const val PAGE_SIZE = 20
        const val ALL_PAGE_SIZE = 8
    }
}
