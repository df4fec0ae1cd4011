/*
 * Builds the clock face market's lazy grid as a function object that a lazy grid can take as its
 * content lambda. Each call emits full-width header rows first and then one card per filtered
 * item. The mutable states for the search query, category and tag are passed to the header items.
 * Each card reads the current shared UI state and asks the view model for the installed clock id
 * and to start an install.
 */
package com.solletro.android.features.clockfacemarket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

/**
 * Lazy grid content for the clock face market: full-width search, category and
 * (when there is more than one tag) tag rows, followed by one card per filtered item.
 */
internal class ClockFaceMarketGridContent(
    private val tags: List<String>,
    private val filteredItems: List<ClockFaceMarketItem>,
    private val searchQuery: MutableState<String>,
    private val categories: List<String>,
    private val selectedCategory: MutableState<String>,
    private val selectedTag: MutableState<String>,
    private val uiState: State<ClockFaceMarketUiState>,
    private val viewModel: ClockFaceMarketViewModel,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // maxLineSpan is the number of columns in the current line, so this span makes a header
        // fill a whole row whatever the column count.
        val fullSpan: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

        // Headers are emitted before the cards, so they take the first grid indexes and scroll
        // together with the cards.
        scope.item(span = fullSpan) { SearchItem(searchQuery) }
        scope.item(span = fullSpan) { CategoryItem(categories, selectedCategory) }

        // With zero or one tag the chip row offers no choice, so it is skipped. For example, a
        // single tag yields only the search and category headers.
        if (tags.size > 1) {
            scope.item(span = fullSpan) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) { tagChips(tags, selectedTag) }
            }
        }

        // Keys come from item ids, so each card keeps its identity when the filter changes. Lazy
        // grids require unique keys, so duplicate ids in filteredItems are not allowed.
        scope.items(
            count = filteredItems.size,
            key = { filteredItems[it].id },
            itemContent = { index ->
                val item = filteredItems[index]
                val installedId = viewModel.downloadedClockId(item)
                val installedFace = uiState.value.installedClockFaces.find { it.id == installedId }
                // Reason the face can't be installed on the connected device, or null if it is compatible
                val compatReason = when {
                    // An installed build of 0 or less skips both firmware checks. For example,
                    // installed build 120 with a minimum of 130 gives the first reason, while a
                    // maximum of 110 gives the second.
                    uiState.value.installedFirmwareBuild > 0 && item.min_firmware_build > uiState.value.installedFirmwareBuild ->
                        "Firmware ${item.min_firmware_build} gerekli"
                    uiState.value.installedFirmwareBuild > 0 && item.max_firmware_build != null && uiState.value.installedFirmwareBuild > item.max_firmware_build ->
                        "Firmware çok yeni"
                    // The schema check does not depend on firmware, so a face needing schema 3 or
                    // higher is flagged even when no build is known. The first matching branch
                    // wins.
                    item.requires.custom_clock_schema > 2 ->
                        "Şema ${item.requires.custom_clock_schema} gerekli"
                    else -> null
                }
                ClockFaceGridCard(
                    item = item,
                    previewBytes = uiState.value.previews[item.id],
                    features = uiState.value.features[item.id],
                    installed = installedFace,
                    isActive = uiState.value.activeClockId == installedId,
                    isInstalling = uiState.value.downloadingClockId == item.id,
                    compatibilityReason = compatReason,
                    onInstall = { viewModel.installClockFace(item) },
                )
            }
        )
    }
}
