/*
 * Holds one immutable snapshot of the video-to-GIF screen: source video facts, trim range and
 * frame rate, the preview frame, crop zoom and pan, and the conversion, upload and message flags.
 * The ViewModel replaces it wholesale or through copy().
 */
package com.solletro.android.features.videotogif

import android.graphics.Bitmap
import android.net.Uri
import java.io.File

data class VideoToGifState(
    val videoUri: Uri? = null,
    val videoName: String? = null,
    val durationMs: Long = 0L,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,

    // Trim
    val trimStartMs: Long = 0L,
    val trimEndMs: Long = 0L,
    val fps: Int = 10,

    // Preview
    val previewBitmap: Bitmap? = null,
    val previewPositionMs: Long = 0L,

    // Crop
    val cropZoom: Float = 1f,
    val cropPanX: Float = 0f,
    val cropPanY: Float = 0f,

    // State
    val isLoadingVideo: Boolean = false,
    val isConverting: Boolean = false,
    val conversionProgress: String = "",
    val resultFile: File? = null,
    val resultSizeBytes: Long = 0L,
    val isUploading: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null
)
