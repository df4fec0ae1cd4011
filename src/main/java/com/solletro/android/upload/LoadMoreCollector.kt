package com.solletro.android.upload

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Görünür grid'in son öğesini izler; listenin sonuna yaklaşınca sonraki sayfayı tetikler. */
private class LoadMoreCollector(
    private val catalogViewModel: GifCatalogViewModel,
    private val catalogState: State<GifCatalogUiState>,
) : FlowCollector<Int> {
    override suspend fun emit(lastVisible: Int) {
        // Sonraki sayfa varsa, yükleme sürmüyorsa ve son görünür öğe son 4 öğeden birindeyse yükle.
        val state = catalogState.value
        // Example: with 20 items, loading starts once index 16 is visible. The isNotEmpty check
        // keeps an empty list from triggering on -1.
        if (state.nextOffset != null && state.hasMore && !state.isLoading &&
            !state.isLoadingMore && state.items.isNotEmpty() &&
            lastVisible >= state.items.size - 4
        ) {
            catalogViewModel.loadMore()
        }
    }
}
