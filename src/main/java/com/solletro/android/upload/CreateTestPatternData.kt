/*
 * Returns test pattern bytes from ImageProcessor, either raw 565 or JPEG-encoded.
 */
package com.solletro.android.upload

fun createTestPatternData(raw565: Boolean): ByteArray =
    if (raw565) {
        ImageProcessor.createRaw565TestPattern()
    } else {
        ImageProcessor.createJpegTestPattern()
    }
