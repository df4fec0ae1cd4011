/*
 * Draws a full-width button inside a lazy grid item that calls loadMore on the catalog view model,
 * and shows a spinner while more items load.
 */
package com.solletro.android.upload

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun LazyGridItemScope.GifCatalogLoadMoreItem(
    selectionInProgress: Boolean,
    catalogState: State<GifCatalogUiState>,
    catalogViewModel: GifCatalogViewModel,
) {
    // Taps are ignored while isLoadingMore or selectionInProgress is true.
    val enabled = !catalogState.value.isLoadingMore && !selectionInProgress
    Button(
        onClick = { catalogViewModel.loadMore() },
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
    ) {
        // The spinner and its 8 dp gap appear only while the next page is loading.
        if (catalogState.value.isLoadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // Separates the spinner from the label text.
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("Daha fazlasını gör")
    }
}
