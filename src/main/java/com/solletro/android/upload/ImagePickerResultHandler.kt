/*
 * Wraps applyFileSelectionResult in a Function6 object so it can be passed wherever a six-argument
 * selection callback is expected, and invoke forwards every argument unchanged.
 */
package com.solletro.android.upload

import android.net.Uri


/**
 * Resim/GIF seçim sonucu: [applyFileSelectionResult] ile aynı imza.
 */
internal class ImagePickerResultHandler(
    private val applyFileSelectionResult: (Uri?, String, Boolean, Long?, Int?, Int?) -> Unit
) : Function6<Uri?, String, Boolean, Long?, Int?, Int?, Unit> {
    override fun invoke(
        uri: Uri?,
        info: String,
        isError: Boolean,
        sizeBytes: Long?,
        gifW: Int?,
        gifH: Int?
    ) {
        applyFileSelectionResult(uri, info, isError, sizeBytes, gifW, gifH)
    }
}
