package com.solletro.android.stickers

import android.content.Context

/** Notifies the ViewModel that a sticker tile became visible. */
internal class StickerThumbnailRequestAction(
    private val viewModel: StickerViewModel,
    private val context: Context
) : (StickerItem) -> Unit {
    override fun invoke(it: StickerItem) {
        // Every call is forwarded; repeated requests for one sticker are not filtered here.
        viewModel.requestThumbnailForVisibleSticker(context, it)
    }
}
