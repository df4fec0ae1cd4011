/*
 * Wraps the gallery save as a no-argument callback that hands the captured context to the view
 * model.
 */
package com.solletro.android.features.videotogif

import android.content.Context

internal class SaveToGalleryLambda(private val viewModel: VideoToGifViewModel, private val context: Context) : Function0<Unit> {
  override operator fun invoke() {
    viewModel.saveResultToGallery(context = context)
  }
}
