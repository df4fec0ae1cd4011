/*
 * Acts as the builder lambda for a lazy column, adding four fixed items that share one UI state
 * and view model.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

internal class GifStudioLazyColumnContent(
    private val uiState: State<GifStudioState>,
    private val viewModel: GifStudioViewModel,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items render in call order; the last two receive only the view model.
        lazyColumn.item(content = { ItemContent1(uiState, viewModel).run { invoke() } })
        lazyColumn.item(content = { ItemContent2(uiState, viewModel).run { invoke() } })
        lazyColumn.item(content = { ItemContent3(viewModel).run { invoke() } })
        lazyColumn.item(content = { ShapeMenuItemContent(viewModel).run { invoke() } })
    }
}
