/*
 * Switches the upload mode to IMAGE and empties the same selection states that the GIF reset
 * clears, by writing to the Compose states it was handed.
 */
package com.solletro.android.upload

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ResetToImageModeAction(
    private val uploadModeState: MutableState<UploadMode>,
    private val selectedFileUriState: MutableState<Uri?>,
    private val fileSizeInfoState: MutableState<String>,
    private val isFileSizeCmdErrorState: MutableState<Boolean>,
    private val selectedGifSizeBytesState: MutableState<Long?>,
    private val selectedGifWidthState: MutableState<Int?>,
    private val selectedGifHeightState: MutableState<Int?>,
    private val showGifCatalogDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        uploadModeState.value = UploadMode.IMAGE
        selectedFileUriState.value = null
        fileSizeInfoState.value = ""
        isFileSizeCmdErrorState.value = false
        // The GIF byte size and dimensions are nulled here too, so none carry over from an earlier
        // GIF selection.
        selectedGifSizeBytesState.value = null
        selectedGifWidthState.value = null
        selectedGifHeightState.value = null
        // Of the two resets, only this one closes the GIF catalog dialog; the GIF reset leaves
        // that flag as it is.
        showGifCatalogDialogState.value = false
    }
}
