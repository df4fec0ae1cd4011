/*
 * Wraps the upload as a no-argument callback bound to the captured friend user id.
 */
package com.solletro.android.features.videotogif

internal class UploadResultLambda(private val viewModel: VideoToGifViewModel, private val friendUserId: String) : Function0<Unit> {
  override operator fun invoke() {
    viewModel.uploadResult(friendUserId = friendUserId)
  }
}
