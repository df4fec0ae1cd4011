/*
 * Downloads a catalog GIF into the cache and writes the selection result straight into the
 * caller's Compose state holders. The busy flag is raised before the download and lowered in
 * finally, so it is cleared both on success and on any caught exception. A failure shows a toast
 * instead of changing the selection. After a successful download, the dialog is closed and the
 * item and its favorite status are recorded, and then handleFileSelection reports the file details
 * through its callback.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun downloadCatalogOptimizeOnly(
    context: Context,
    item: GifCatalogItem,
    isCatalogSelectionInProgress: MutableState<Boolean>,
    showGifCatalogDialog: MutableState<Boolean>,
    cameFromCatalog: MutableState<Boolean>,
    selectedCatalogItem: MutableState<GifCatalogItem?>,
    catalogFavorite: MutableState<Boolean>,
    selectedFileUri: MutableState<Uri?>,
    fileSizeInfo: MutableState<String>,
    isFileSizeCmdError: MutableState<Boolean>,
    selectedGifSizeBytes: MutableState<Long?>,
    selectedGifWidth: MutableState<Int?>,
    selectedGifHeight: MutableState<Int?>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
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
            selectedFileUri.value = uri
            fileSizeInfo.value = info
            isFileSizeCmdError.value = isError
            // A null size from handleFileSelection falls back to the size the cache download
            // reported.
            selectedGifSizeBytes.value = sizeBytes ?: downloaded.sizeBytes
            selectedGifWidth.value = gifW
            selectedGifHeight.value = gifH
            // Zoom and pan are reset and optimization is forced on every time the callback runs,
            // even when isError is true, unlike the pick variant, which checks first.
            scale.value = 1f
            offset.value = Offset.Zero
            useOptimization.value = true
            originalChoiceUri.value = null
        }
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "GIF indirilemedi.", Toast.LENGTH_LONG).show()
    } finally {
        isCatalogSelectionInProgress.value = false
    }
}
