/*
 * Downloads each item's package on the IO dispatcher in list order and parses its features. After
 * each success it publishes the growing map into the UI state, so features appear one item at a
 * time.
 */
package com.solletro.android.features.clockfacemarket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private suspend fun ClockFaceMarketViewModel.loadFeatures(items: List<ClockFaceMarketItem>) {
    val map = LinkedHashMap<String, ClockFaceFeatures>()
    items.forEach { item ->
        val feats = withContext(Dispatchers.IO) {
            // Any download or parse failure skips only that item, and the loop goes on.
            try {
                val bytes = marketRepository.downloadClockFacePackage(item)
                parseFeatures(bytes)
            } catch (_: Throwable) { null }
        }
        if (feats != null) {
            map[item.id] = feats
            // A copy is published, so later inserts don't change the map already in the state.
            _uiState.update { it.copy(features = map.toMap()) }
        }
    }
}
