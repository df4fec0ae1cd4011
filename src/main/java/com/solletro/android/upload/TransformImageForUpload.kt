/*
 * Turns a picked image, with its zoom, pan and rotation, into upload bytes, either raw565 or JPEG
 * with the setting's quality and byte limit; ordinary exceptions are printed and give null.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri

internal suspend fun transformImageForUpload(
    quality: ImageUploadQuality,
    context: Context, uri: Uri,
    zoom: Float, panX: Float, panY: Float, rotation: Int
): ByteArray? {
    return try {
        if (quality.raw565) {
            ImageProcessor.toRaw565WithTransform(
                context, uri, zoom, panX, panY, rotation
            )
        } else {
            ImageProcessor.toJpegWithTransform(
                context, uri, zoom, panX, panY, rotation,
                quality.jpegQuality,
                quality.maxUploadBytes
            )
        }
    } catch (e: OutOfMemoryError) {
        // Memory exhaustion is rethrown so the caller sees it instead of null.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
