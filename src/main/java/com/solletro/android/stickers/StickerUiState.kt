/*
 * Closed set of sticker screen states; only Error and Uploading carry data, and upload timing is
 * optional, defaulting to null.
 */
package com.solletro.android.stickers

import com.solletro.android.upload.TimedProgressInfo

sealed class StickerUiState {
    object Idle : StickerUiState()
    object Scanning : StickerUiState()
    data class Error(val message: String) : StickerUiState()
    data class Uploading(
        val message: String,
        val timing: TimedProgressInfo? = null
    ) : StickerUiState()
    object Success : StickerUiState()
}
