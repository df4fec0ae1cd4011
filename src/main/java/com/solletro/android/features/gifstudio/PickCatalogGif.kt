/*
 * Downloads a catalog GIF into the cache and passes the result to the view model for manual-upload
 * preparation. The caller's progress flag is set for the duration of the work, and the caller's
 * dialog flag is updated along the way.
 */
package com.solletro.android.features.gifstudio

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.runtime.MutableState
import com.solletro.android.upload.GifCatalogItem
import com.solletro.android.upload.GifCatalogRepository

internal suspend fun pickCatalogGif(
    context: Context,
    item: GifCatalogItem,
    viewModel: GifStudioViewModel,
    isCatalogSelectionInProgress: MutableState<Boolean>,
    showGifCatalogDialog: MutableState<Boolean>,
) {
    isCatalogSelectionInProgress.value = true
    try {
        val downloaded = GifCatalogRepository.downloadGifToCache(context, item)
        // The dialog is closed only after the download succeeds; if the download throws, the
        // dialog stays open and a toast is shown instead.
        showGifCatalogDialog.value = false
        viewModel.prepareGifForManualUpload(
            context = context,
            uri = downloaded.uri,
            name = item.title,
            sizeBytes = downloaded.sizeBytes,
            source = "GIF Market",
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates to the coroutine instead of being reported as
        // a download error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Katalog GIF indirilemedi.", Toast.LENGTH_LONG).show()
    } finally {
        isCatalogSelectionInProgress.value = false
    }
}
