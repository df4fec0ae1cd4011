/*
 * Tap handling for the upload preview. A double tap resets the zoom and pan set by the transform
 * gestures, and a single tap opens the picker that matches the current upload mode. Image and GIF
 * modes each launch the system photo picker through their own launcher, and sticker mode raises
 * the sticker picker dialog instead.
 */
package com.solletro.android.upload

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.uploadTapGestures(
    hasUserTransformed: MutableState<Boolean>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    contentAspect: MutableState<Float>,
    gifPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uploadMode: MutableState<UploadMode>,
    showStickerPickerDialog: MutableState<Boolean>,
) {
    // Double tap restores scale 1 and zero offset and clears hasUserTransformed, undoing
    // everything the transform handler sets.
    detectTapGestures(
        onDoubleTap = {
            scale.value = 1f
            offset.value = Offset.Zero
            hasUserTransformed.value = false
        },
        onTap = {
            when (uploadMode.value) {
                UploadMode.IMAGE -> imagePickerLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
                // GIF mode also asks for ImageOnly, because GIF files are image media types and
                // can still be picked.
                UploadMode.GIF -> gifPickerLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
                UploadMode.STICKER -> showStickerPickerDialog.value = true
            }
        },
    )
}
