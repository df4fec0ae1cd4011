package com.solletro.android.upload

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Görünür grid'in son öğe indeksi; görünür öğe yoksa -1. */
private class LastVisibleIndex(private val gridState: LazyGridState) : () -> Int {
    /**
     * With no visible items this yields -1, never an exception.
     */
    override fun invoke(): Int = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
}
