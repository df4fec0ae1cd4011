/*
 * Sets each progress message on the model as an Uploading screen state.
 */
package com.solletro.android.upload

internal class UploadProgressCallback(
    private val model: UploadViewModel
) : (String) -> Unit {
    override fun invoke(progressMsg: String) {
        model.uiState = UploadScreenState.Uploading(progressMsg)
    }
}
