package com.solletro.android.upload

import kotlin.jvm.internal.Ref

suspend fun UploadViewModel.uploadPreparedImage(
    effectiveQuality: Ref.ObjectRef<ImageUploadQuality>,
    data: Ref.ObjectRef<ByteArray>
) {
    // The holders are read at upload time. Anything other than raw565 is sent as image.jpg.
    if (effectiveQuality.element.raw565) {
        deviceRepository.uploadImageRaw565(data.element)
    } else {
        deviceRepository.uploadImage(data.element, "image.jpg")
    }
}
