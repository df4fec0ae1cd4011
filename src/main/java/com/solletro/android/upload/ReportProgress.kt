package com.solletro.android.upload

/**
 * Each progress message replaces the upload state, so only the latest shows.
 */
internal fun UploadViewModel.reportProgress(progressMsg: String) {
    _uploadState.value = UploadScreenState.Uploading(progressMsg)
}
