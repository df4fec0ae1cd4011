/*
 * Routes one media-pick action by the current upload mode. GIF mode opens the system visual media
 * picker limited to one MIME type, sticker mode only raises a dialog flag, and every other mode
 * opens the picker for still images.
 */
package com.solletro.android.upload

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

internal fun MediaPickerClick(
    gifPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uploadMode: MutableState<UploadMode>,
    showStickerPickerDialog: MutableState<Boolean>
) {
    if (uploadMode.value == UploadMode.GIF) {
        // The image/gif filter keeps this picker to GIF files, and the choice comes back through
        // gifPickerLauncher's result callback.
        gifPickerLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.SingleMimeType("image/gif")
            )
        )
    } else if (uploadMode.value == UploadMode.STICKER) {
        showStickerPickerDialog.value = true
    } else {
        imagePickerLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }
}
