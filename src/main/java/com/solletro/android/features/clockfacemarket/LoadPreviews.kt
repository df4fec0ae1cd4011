/*
 * Fetches preview images one at a time on the IO dispatcher and pushes the accumulated map into
 * the UI state after each one arrives.
 */
package com.solletro.android.features.clockfacemarket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private suspend fun ClockFaceMarketViewModel.loadPreviews(items: List<ClockFaceMarketItem>) {
    val map = LinkedHashMap<String, ByteArray>()
    items.forEach { item ->
        val bytes = withContext(Dispatchers.IO) {
            marketRepository.downloadPreviewBytes(item)
        }
        // A null result skips the item, while a thrown exception is not caught here and ends the
        // loop.
        if (bytes != null) {
            map[item.id] = bytes
            // Keys keep insertion order, which follows the items list.
            _uiState.update { it.copy(previews = map.toMap()) }
        }
    }
}
