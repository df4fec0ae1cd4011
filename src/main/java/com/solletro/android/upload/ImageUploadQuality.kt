/*
 * Upload presets pairing a display label with a JPEG quality and a byte cap. raw565 marks the
 * preset whose cap equals the 115212-byte RGB565 payload that ImageProcessor builds.
 */
package com.solletro.android.upload

enum class ImageUploadQuality(
    val label: String,
    val jpegQuality: Int,
    val maxUploadBytes: Int,
    val raw565: Boolean = false
) {
    HIGH_QUALITY(
        label = "High Quality JPEG",
        jpegQuality = 94,
        maxUploadBytes = 600000
    ),

    ULTRA_RAW(
        label = "Ultra Quality RAW",
        jpegQuality = 100,
        maxUploadBytes = 240 * 240 * 2 + 12,
        raw565 = true
    ),

    SMALL_FILE(
        label = "Small File",
        jpegQuality = 82,
        maxUploadBytes = 180000
    )
}
