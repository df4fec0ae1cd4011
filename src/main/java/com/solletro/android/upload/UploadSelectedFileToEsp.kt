/*
 * Converts a picked media Uri into bytes and sends them to a friend, reporting each stage through
 * viewModel.uiState. The current uploadMode picks both the MediaProcessingUtils builder and the
 * matching FriendMediaKind. The scale, offset, rotation, GIF speed and loop-mode states supply the
 * edit settings. The state moves from Uploading, through progress messages, to Success, or to
 * Error on any Exception. It must run in a coroutine because it awaits
 * friendViewModel.sendMediaAndAwait.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.solletro.android.friends.FriendEntry
import com.solletro.android.friends.FriendMediaKind
import com.solletro.android.friends.FriendViewModel

suspend fun uploadSelectedFileToEsp(
    viewModel: UploadViewModel,
    context: Context,
    uri: Uri,
    finalUseOptimization: Boolean,
    friend: FriendEntry,
    friendViewModel: FriendViewModel,
    uploadMode: MutableState<UploadMode>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    imageRotation: MutableState<Int>,
    gifSpeed: MutableState<Int>,
    gifLoopMode: MutableState<Int>,
    stickerBackgroundColor: Int
) {
    viewModel.uiState = UploadScreenState.Uploading("Medya arkadaş için hazırlanıyor...")
    try {
        // A null payload from any builder is turned into an Exception so the single catch below
        // reports it; only GIF mode gets a size-specific message.
        val filePayload = when (uploadMode.value) {
            UploadMode.GIF -> MediaProcessingUtils.buildFinalGifBytesForCurrentSettings(
                context = context,
                uri = uri,
                useOptimization = finalUseOptimization,
                zoom = scale.value,
                offset = offset.value,
                // Kept just under the 1.5 MB limit named in the error message below
                maxBytes = FRIEND_GIF_MAX_BYTES,
                onProgress = { message -> viewModel.uiState = UploadScreenState.Uploading(message) }
            )
            // Stickers ignore imageRotation and use the background color. The JPEG branch below
            // has no onProgress, so image mode keeps the first message while processing.
            UploadMode.STICKER -> MediaProcessingUtils.buildFinalStickerBytesForCurrentSettings(
                context = context,
                uri = uri,
                zoom = scale.value,
                offset = offset.value,
                backgroundColor = stickerBackgroundColor,
                onProgress = { message -> viewModel.uiState = UploadScreenState.Uploading(message) }
            )
            else -> MediaProcessingUtils.buildFinalImageJpegBytesForCurrentSettings(
                context = context,
                uri = uri,
                zoom = scale.value,
                offset = offset.value,
                rotation = imageRotation.value
            )
        } ?: throw Exception(
            when (uploadMode.value) {
                UploadMode.GIF -> "Bu GIF 1,5 MB altına küçültülemedi, gönderilemez. Lütfen daha kısa veya daha küçük boyutlu bir GIF seçin."
                else -> "Medya işlenemedi"
            }
        )
        viewModel.uiState = UploadScreenState.Uploading("${friend.friendDisplayName} kişisine gönderiliyor...")
        val kind = when (uploadMode.value) {
            UploadMode.STICKER -> FriendMediaKind.STICKER
            UploadMode.GIF -> FriendMediaKind.GIF
            else -> FriendMediaKind.IMAGE
        }
        // Speed and loop mode are passed for every kind. Success is set only if this call returns
        // without throwing.
        friendViewModel.sendMediaAndAwait(
            kind = kind,
            friend = friend,
            bytes = filePayload,
            speed = gifSpeed.value,
            loopMode = gifLoopMode.value
        )
        viewModel.uiState = UploadScreenState.Success
    } catch (e: Exception) {
        // If the exception has no message, a generic send-error text is shown instead.
        viewModel.uiState = UploadScreenState.Error(e.message ?: "Gönderim hatası")
    }
}
