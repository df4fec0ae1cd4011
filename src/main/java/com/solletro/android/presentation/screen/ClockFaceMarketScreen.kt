/*
 * Loads the face catalogue through the view model once per entry and filters it locally on every
 * recomposition. Items come from the view model's uiState, while the search text, selected
 * category and selected tag are local remembered holders handed to ClockFaceMarketGridContent,
 * which renders the controls and the faces. Category and tag choices are derived from the loaded
 * items, so they fill in after loading finishes. Error and install messages sit above the grid.
 */
package com.solletro.android.presentation.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.features.clockfacemarket.ClockFaceMarketGridContent
import com.solletro.android.features.clockfacemarket.ClockFaceMarketViewModel
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.AppAccentGreen
import com.solletro.android.ui.theme.AppAccentRed
import com.solletro.android.ui.theme.AppBackground
import org.koin.androidx.compose.koinViewModel

/**
 * The clock face catalogue of the data server: search, category and tag filters, and a grid of
 * faces to install on the device. Messages clear when tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClockFaceMarketScreen(
    onNavigateBack: () -> Unit,
    onNavigateToLoader: () -> Unit,
    viewModel: ClockFaceMarketViewModel = koinViewModel(),
) {
    val uiState = viewModel.uiState.collectAsState()
    // Keyed on Unit, this runs once each time the screen enters composition, so coming back to the
    // screen loads the catalogue again.
    LaunchedEffect(Unit) { viewModel.loadClockFaces() }

    // The localized all label doubles as the no-filter category value: it starts selected, and the
    // filter skips the category check while it is chosen.
    val allLabel = AppStrings.get("cat_all")
    val searchQuery = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf(allLabel) }
    val selectedTag = remember { mutableStateOf("") }
    val items = uiState.value.items
    // Trimming means a query of only spaces counts as blank and matches everything.
    val query = searchQuery.value.trim()
    // An item passes only if all three checks hold. With category all, no tag and query moon, any
    // item whose name or description contains moon in any letter case stays. The tag check is
    // exact membership in item.tags.
    val filteredItems = items.filter { item ->
        (selectedCategory.value == allLabel || item.category == selectedCategory.value) &&
            (selectedTag.value.isBlank() || selectedTag.value in item.tags) &&
            (query.isBlank() || item.name.contains(query, ignoreCase = true) || item.description.contains(query, ignoreCase = true))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("clock_face_market")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, AppStrings.get("back")) }
                },
                actions = {
                    IconButton(onClick = onNavigateToLoader) { Icon(Icons.Default.Edit, AppStrings.get("clock_face_code_loader")) }
                },
            )
        },
        containerColor = AppBackground,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The bar shows while loading without hiding the grid, which keeps showing the current
            // items.
            if (uiState.value.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            uiState.value.error?.let {
                // Error and install message can both show at once; tapping either one calls
                // clearMessages.
                Text(it, color = AppAccentRed, modifier = Modifier.fillMaxWidth().clickable { viewModel.clearMessages() }.padding(12.dp))
            }
            uiState.value.installMessage?.let {
                Text(it, color = AppAccentGreen, modifier = Modifier.fillMaxWidth().clickable { viewModel.clearMessages() }.padding(12.dp))
            }
            // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows; on a
            // 360dp-wide screen 336dp remain after padding, giving two columns. Tags come from all
            // items rather than the filtered ones, deduplicated in first-seen order, and
            // categories get the all label prepended.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = ClockFaceMarketGridContent(
                    tags = items.flatMap { it.tags }.distinct(),
                    filteredItems = filteredItems,
                    searchQuery = searchQuery,
                    categories = listOf(allLabel) + items.map { it.category }.distinct(),
                    selectedCategory = selectedCategory,
                    selectedTag = selectedTag,
                    uiState = uiState,
                    viewModel = viewModel,
                ),
            )
        }
    }
}
