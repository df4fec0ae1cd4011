/*
 * Enumerates the six transfer profiles an upload can take.
 */
package com.solletro.android.upload

enum class UploadTransferProfile {
    GIF,
    IMAGE,
    STICKER_GIF,
    STICKER_IMAGE,
    DEVICE_PREP_FAST,
    DEVICE_PREP_STANDARD;
}
