package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

/**
 * Optimizes the GIF, caches the result, then uploads it. The original file is never uploaded as a
 * fallback.
 */
internal suspend fun UploadViewModel.optimizeAndUploadGif(
    scope: CoroutineScope, context: Context, uri: Uri, isPingPong: Boolean,
    zoom: Float, panX: Float, panY: Float,
    preferNativeGifEncoder: Boolean, gifMaxQuality: Boolean,
    cacheKey: OptimizedGifCacheKey, speed: Int, espLoopMode: Int, filename: String
) {
    // Started lazily: the device is only prepared once the optimized GIF is ready
    val deviceWarmup = scope.async(start = CoroutineStart.LAZY) { deviceReady() }
    val result = GifProcessor.processGif(
        context, uri, isPingPong, zoom, panX, panY,
        preferNativeGifEncoder, gifMaxQuality,
        onProgress = this::reportProgress
    )

    // A null result or one of ten bytes or fewer counts as failure. Cancelling the lazy warmup
    // means deviceReady never runs.
    if (result == null || result.data.size <= 10) {
        Log.e("GifUpload", "optimization failed; raw fallback disabled for uri=$uri")
        deviceWarmup.cancel()
        throw Exception("GIF optimize edilemedi. Orijinal dosya otomatik yüklenmedi.")
    }
    // Cache optimized result
    _cachedOptimizedBytes = result.data
    _cachedOptimizedKey = cacheKey
    _cachedOptimizedSpeed = speed
    _cachedOptimizedLoopMode = espLoopMode
    _cachedOptimizedFilename = filename

    // A deviceReady failure is thrown here, outside the try, so the cached bytes and key stay set.
    deviceWarmup.await()
    val stageInfo = if (result.stage > 0) " Aşama ${result.stage}" else ""
    // Sizes are shown in whole KB, rounded down: 153600 bytes gives 150KB.
    _uploadState.value = UploadScreenState.Uploading("Optimize$stageInfo Yükleniyor (${result.data.size / 1024}KB)...")
    setUploading("Optimize$stageInfo yukleniyor (${result.data.size / 1024}KB)...", TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, result.data.size)))

    try {
        deviceRepository.uploadGifFileOnly(result.data, filename, speed, espLoopMode)
        pollGifStatusUntilReady(result.data.size)
        _lastGifOpt.value = UploadViewModel.GifOptInfo(
            result.originalSize,
            result.optimizedSize,
            result.stage,
            result.width,
            result.height,
            result.stageReports
        )
        _uploadState.value = UploadScreenState.Success
    } catch (e: Exception) {
        // Only bytes and key are cleared; speed, loop mode and filename keep their values.
        _cachedOptimizedBytes = null; _cachedOptimizedKey = null
        Log.e("GifUpload", "optimized upload failed; raw fallback disabled", e)
        throw e
    }
}
