/*
 * Sends the GIF bytes to the device under the name studio.gif.
 */
package com.solletro.android.features.gifstudio

internal suspend fun GifStudioViewModel.uploadStudioGif(gifBytes: ByteArray) {
    deviceRepository.uploadGif(
        gifBytes,
        "studio.gif",
        100,
        0,
    )
}
