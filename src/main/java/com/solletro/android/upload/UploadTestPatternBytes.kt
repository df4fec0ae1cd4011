package com.solletro.android.upload

/**
 * The raw565 flag picks the upload path, so it must match how the bytes were built.
 */
suspend fun UploadViewModel.uploadTestPatternBytes(raw565: Boolean, bytes: ByteArray) {
    if (raw565) {
        deviceRepository.uploadImageRaw565(bytes)
    } else {
        deviceRepository.uploadImage(bytes, "jpeg-test-pattern.jpg")
    }
}
