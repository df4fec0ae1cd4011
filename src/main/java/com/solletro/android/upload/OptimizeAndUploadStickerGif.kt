package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun UploadViewModel.optimizeAndUploadStickerGif(
    scope: CoroutineScope, context: Context, uri: Uri, isPingPong: Boolean,
    zoom: Float, panX: Float, panY: Float, speed: Int, espLoopMode: Int
) {
    // Unlike the optimized path, this starts eagerly, so device preparation can overlap sticker
    // processing.
    val deviceWarmup = scope.async { deviceReady() }
    _uploadState.value = UploadScreenState.Uploading("Animasyonlu sticker işleniyor...")
    // Encoder preference and quality are left at the processGif defaults.
    val result = GifProcessor.processGif(context, uri, isPingPong, zoom, panX, panY, onProgress = this::reportProgress)
    if (result == null || result.data.size <= 10) {
        deviceWarmup.cancel()
        throw Exception("Animasyonlu sticker dönüştürülemedi.\nFarklı bir sticker deneyin.")
    }
    deviceWarmup.await()
    _uploadState.value = UploadScreenState.Uploading("Sticker Yükleniyor (${result.data.size / 1024}KB)...")
    setUploading("Sticker yukleniyor (${result.data.size / 1024}KB)...", TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.STICKER_GIF, result.data.size)))
    // Nothing is cached here and failures propagate unchanged. The file name is always
    // sticker.gif.
    deviceRepository.uploadGifFileOnly(result.data, "sticker.gif", speed, espLoopMode)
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
}
