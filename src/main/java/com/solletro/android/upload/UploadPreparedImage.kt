package com.solletro.android.upload

suspend fun UploadViewModel.sendPreparedImage(
    effectiveQuality: ImageUploadQuality,
    data: ByteArray
) {
    // Anything other than raw565 is sent as image.jpg.
    if (effectiveQuality.raw565) {
        deviceRepository.uploadImageRaw565(data)
    } else {
        deviceRepository.uploadImage(data, "image.jpg")
    }
}
