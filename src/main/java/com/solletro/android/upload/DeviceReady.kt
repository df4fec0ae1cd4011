package com.solletro.android.upload

/**
 * Preparing the device before an upload means running deleteAndVerify.
 */
internal suspend fun UploadViewModel.deviceReady() {
    deleteAndVerify()
}
