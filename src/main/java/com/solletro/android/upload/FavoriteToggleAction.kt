package com.solletro.android.upload

import android.content.Context
import androidx.compose.runtime.MutableState

/** Kalp butonu: favoriyi değiştirir ve yeniden çizim için sayacı artırır. */
private class FavoriteToggleAction(
    private val context: Context,
    private val item: GifCatalogItem,
    private val favTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        GifMarketPrefs.toggleFavorite(context, item)
        // Prefs changes aren't observable state, so bumping the counter makes readers recompose.
        favTick.value = favTick.value + 1
    }
}
