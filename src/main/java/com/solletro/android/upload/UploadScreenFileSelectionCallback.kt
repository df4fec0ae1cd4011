/*
 * Wraps a six-argument lambda as a Function6, so a file selection result of URI, text, error flag,
 * size and GIF dimensions reaches it unchanged.
 */
package com.solletro.android.upload

import android.net.Uri

internal class UploadScreenFileSelectionCallback(
    private val applyFileSelectionResult: (Uri?, String, Boolean, Long?, Int?, Int?) -> Unit
) : Function6<Uri?, String, Boolean, Long?, Int?, Int?, Unit> {
    override operator fun invoke(
        uri: Uri?,
        info: String,
        isError: Boolean,
        sizeBytes: Long?,
        gifW: Int?,
        gifH: Int?
    ) {
        // Arguments pass through in the same order, with nulls kept as null.
        applyFileSelectionResult(uri, info, isError, sizeBytes, gifW, gifH)
    }
}
