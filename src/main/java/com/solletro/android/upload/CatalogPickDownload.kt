/*
 * Runs the same download-and-select flow as downloadCatalogOptimizeOnly, but hands the per-file
 * state to applyFileSelectionResult instead of writing it here. Optimization is forced on, and
 * originalChoiceUri cleared, only when the selection has a uri and no error. The busy flag is
 * still cleared in finally, and failures surface as a toast.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun downloadCatalogPick(
    context: Context,
    item: GifCatalogItem,
    isCatalogSelectionInProgress: MutableState<Boolean>,
    showGifCatalogDialog: MutableState<Boolean>,
    cameFromCatalog: MutableState<Boolean>,
    selectedCatalogItem: MutableState<GifCatalogItem?>,
    catalogFavorite: MutableState<Boolean>,
    applyFileSelectionResult: (Uri?, String, Boolean, Long?, Int?, Int?) -> Unit,
    useOptimization: MutableState<Boolean>,
    originalChoiceUri: MutableState<String?>
) {
    isCatalogSelectionInProgress.value = true
    try {
        val downloaded = GifCatalogRepository.downloadGifToCache(context, item)
        showGifCatalogDialog.value = false
        cameFromCatalog.value = true
        selectedCatalogItem.value = item
        catalogFavorite.value = GifMarketPrefs.isFavorite(context, item)
        handleFileSelection(context, downloaded.uri, UploadMode.GIF) { uri, info, isError, sizeBytes, gifW, gifH ->
            val effSize = sizeBytes ?: downloaded.sizeBytes
            applyFileSelectionResult(uri, info, isError, effSize, gifW, gifH)
            if (uri != null && !isError) {
                useOptimization.value = true
                originalChoiceUri.value = null
                // Missing dimensions are logged as -1, so an unknown size prints as -1x-1.
                Log.i("GifUpload", "catalog uri=$uri size=$effSize dimensions=${gifW ?: -1}x${gifH ?: -1} forced=true finalUseOptimization=true")
            }
        }
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Katalog GIF indirilemedi.", Toast.LENGTH_LONG).show()
    } finally {
        isCatalogSelectionInProgress.value = false
    }
}
