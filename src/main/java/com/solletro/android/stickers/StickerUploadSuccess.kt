package com.solletro.android.stickers

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Clears the selection, shows a success toast and resets UI state after an upload. */
internal suspend fun StickerUploadSuccess(
    friendUserId: String,
    context: Context,
    viewModel: StickerViewModel,
    selectedSticker: MutableState<StickerItem?>
) {
    selectedSticker.value = null
    // A non-blank friendUserId means a friend's inbox upload; empty or whitespace-only ids get the
    // generic message.
    val msg = if (friendUserId.isNotBlank()) "Sticker arkadaş inbox'ına yüklendi!" else "Sticker başarıyla yüklendi!"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    viewModel.resetState()
}
