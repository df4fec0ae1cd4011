/*
 * Switches the upload mode to GIF and empties the current selection, meaning its URI, size text,
 * error flag, and GIF byte size and dimensions, by writing to the Compose states it was handed.
 */
package com.solletro.android.upload

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ResetToGifModeAction(
    private val uploadModeState: MutableState<UploadMode>,
    private val selectedFileUriState: MutableState<Uri?>,
    private val fileSizeInfoState: MutableState<String>,
    private val isFileSizeCmdErrorState: MutableState<Boolean>,
    private val selectedGifSizeBytesState: MutableState<Long?>,
    private val selectedGifWidthState: MutableState<Int?>,
    private val selectedGifHeightState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        uploadModeState.value = UploadMode.GIF
        // Every field is reset, not just the mode, so no values from an earlier selection linger
        // after the switch.
        selectedFileUriState.value = null
        fileSizeInfoState.value = ""
        isFileSizeCmdErrorState.value = false
        selectedGifSizeBytesState.value = null
        selectedGifWidthState.value = null
        selectedGifHeightState.value = null
    }
}
