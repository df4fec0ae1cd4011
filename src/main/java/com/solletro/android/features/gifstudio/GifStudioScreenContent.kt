/*
 * Lays out the studio screen inside a padded column and switches between two mutually exclusive
 * views based on the state's selectedElementIndex. When an element is selected, the editor panel
 * replaces the list entirely, and each of its callbacks forwards to the view model's
 * selected-element update. Otherwise a full-size lazy list is shown, with its content built from
 * the same state and view model.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GifStudioScreenContent(
    uiState: State<GifStudioState>,
    viewModel: GifStudioViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        val selectedIndex = uiState.value.selectedElementIndex
        if (selectedIndex != null) {
            // The element is read by direct indexing, so selectedElementIndex must be within the
            // bounds of elements whenever it is non-null, or this line throws.
            val selectedElement = uiState.value.elements[selectedIndex]
            GifElementEditorPanel(
                element = selectedElement,
                onScaleChange = { viewModel.updateSelectedElementScale(it) },
                onAlphaChange = { viewModel.updateSelectedElementAlpha(it) },
                onUseAlphaToggle = { viewModel.toggleSelectedElementUseAlpha() },
                onChromaKeyToggle = { viewModel.toggleSelectedElementChromaKey() },
                onDothairDetectionToggle = { viewModel.toggleSelectedElementDothairDetection() },
                onDelete = { viewModel.removeSelectedElement() },
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = GifStudioListContent(uiState, viewModel),
            )
        }
    }
}
