package com.solletro.android.features

import android.net.Uri
import androidx.compose.runtime.MutableState

/** Stores the clicked thumbnail's uri and index as the preview selection. */
internal class SlideshowPreviewClick(
    private val uri: Uri,
    private val index: Int,
    private val previewImageUri: MutableState<Uri?>,
    private val previewImageIndex: MutableState<Int?>,
) : () -> Unit {
    /**
     * Both values are overwritten on every click, so the newest click replaces the earlier
     * selection.
     */
    override fun invoke() {
        previewImageUri.value = uri
        previewImageIndex.value = index
    }
}
