/*
 * Runs the gallery save on the IO dispatcher so the caller's thread is not blocked by disk writes.
 */
package com.solletro.android.features.gifstudio

import android.content.Context

suspend fun GifStudioViewModel.saveGifBytesToGalleryInBackground(context: Context, gifBytes: ByteArray) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        saveGifBytesToGallery(context, gifBytes)
    }
}
