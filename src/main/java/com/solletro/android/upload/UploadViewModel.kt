/*
 * Uploads GIFs, animated WebP, still images, stickers and test patterns to a display device
 * through DeviceRepository, and publishes each step as an UploadScreenState on uploadState. The
 * GIF and sticker paths clear old media first, then show an Uploading state with a timed estimate,
 * call uploadGifFileOnly, and finish with pollGifStatusUntilReady. That poll either returns, so
 * Success is set, or throws a reason that becomes an Error state. Still-image paths skip deletion
 * and only wait for device readiness before sending JPEG or raw565 bytes. Optimized GIF output is
 * kept in private fields keyed by source and preview transform, so a repeat upload with matching
 * settings skips reprocessing.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.data.model.GifStatusResponse
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.domain.repository.DeviceRepository
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineStart

class UploadViewModel(
    private val deviceRepository: DeviceRepository
) : ViewModel() {
    /**
     * Starts Idle, and each upload path moves it through Uploading messages to either Success or
     * Error.
     */
    private val _uploadState = MutableStateFlow<UploadScreenState>(UploadScreenState.Idle)
    val uploadState: StateFlow<UploadScreenState> = _uploadState

    // Cached GIF optimization output, reused when the cache key matches.
    private var _cachedOptimizedKey: OptimizedGifCacheKey? = null
    /**
     * The bytes are reused only together with _cachedOptimizedKey and _cachedOptimizedMaxQuality.
     * The key covers source URI, ping-pong, encoder choice and rounded zoom and pan, while max
     * quality is compared separately because it is not part of the key.
     */
    private var _cachedOptimizedBytes: ByteArray? = null
    private var _cachedOptimizedSpeed: Int = 100
    private var _cachedOptimizedLoopMode: Int = 0
    /**
     * On a cache hit this stored name, not the current URI's name, is sent to uploadGifFileOnly.
     */
    private var _cachedOptimizedFilename: String = "upload.gif"
    private var _cachedOptimizedMaxQuality: Boolean = false

    // Last GIF status reported by the device
    private val _gifDebugInfo = MutableStateFlow<GifStatusResponse?>(null)
    /**
     * Overwritten on every successful getGifStatus call during polling, including intermediate
     * not-ready states, so a screen can follow live device status.
     */
    val gifDebugInfo: StateFlow<GifStatusResponse?> = _gifDebugInfo

    // Last GIF optimization summary
    private val _lastGifOpt = MutableStateFlow<GifOptInfo?>(null)
    /**
     * Written by the optimizing paths. uploadFileFromUri publishes it before uploading, while the
     * other two optimizing paths publish it only after playback is confirmed.
     */
    val lastGifOpt: StateFlow<GifOptInfo?> = _lastGifOpt
    /**
     * The only place the summary is reset to null, letting the screen dismiss it.
     */
    fun clearGifOpt() { _lastGifOpt.value = null }

    /**
     * Summary of the last GIF optimize-method upload.
     * @param stageReports per-stage breakdown
     */
    data class GifOptInfo(
        val originalBytes: Long,
        val finalBytes: Long,
        val stage: Int,
        val width: Int = 0,
        val height: Int = 0,
        val stageReports: List<GifProcessor.StageReport> = emptyList()
    )

    /**
     * Treats zoom within 0.01 of 1 and pans within 0.5 as untouched, so small gesture jitter does
     * not force GIF processing. For example, zoom 1.008 with pan (0.3, -0.4) returns false, while
     * panX 0.6 alone returns true.
     */
    private fun hasPreviewTransform(zoom: Float, panX: Float, panY: Float): Boolean {
        return abs(zoom - 1f) > 0.01f || abs(panX) > 0.5f || abs(panY) > 0.5f
    }

    /**
     * Stores zoom and pan as thousandths rounded to Int so float noise does not break key
     * equality. For example, zoom 1.25 becomes 1250 and panX -12.3 becomes -12300; values closer
     * than about 0.0005 map to the same key.
     */
    private fun buildOptimizedGifCacheKey(
        uri: Uri,
        pingPong: Boolean,
        preferNativeEncoder: Boolean,
        zoom: Float,
        panX: Float,
        panY: Float
    ): OptimizedGifCacheKey = OptimizedGifCacheKey(
        sourceUri = uri.toString(),
        pingPong = pingPong,
        preferNativeEncoder = preferNativeEncoder,
        zoomMilli = (zoom * 1000f).roundToInt(),
        panXMilli = (panX * 1000f).roundToInt(),
        panYMilli = (panY * 1000f).roundToInt()
    )

    /**
     * Deletion counts as confirmed only when all three hold in one reading: no GIF, a size of zero
     * or less, and no upload in progress.
     */
    private fun isGifFullyCleared(stats: DeviceStats): Boolean {
        return !stats.has_gif &&
            stats.gif_size <= 0 &&
            !stats.uploads_in_progress
    }

    /**
     * Direct read and write access to _uploadState for callers that set states themselves.
     */
    var uiState: UploadScreenState
        get() = _uploadState.value
        set(state) {
            _uploadState.value = state
        }

    /**
     * Passing null timing yields an Uploading state with no duration estimate.
     */
    private fun setUploading(message: String, timing: TimedProgressInfo? = null) {
        _uploadState.value = UploadScreenState.Uploading(message, timing)
    }

    /**
     * Sends ready-made sticker bytes with no processing. loopMode is forwarded unchanged, unlike
     * uploadPreparedSticker, which maps mode 2 to 0.
     */
    fun uploadPreparedStickerBytesToDevice(bytes: ByteArray, speed: Int, loopMode: Int) {
        viewModelScope.launch {
            try {
                deleteAndVerify()
                setUploading(
                    "Sticker yukleniyor (${bytes.size / 1024}KB)...",
                    TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, bytes.size))
                )
                deviceRepository.uploadGifFileOnly(bytes, "sticker.gif", speed, loopMode)
                pollGifStatusUntilReady(bytes.size)
                _uploadState.value = UploadScreenState.Success
            } catch (e: CancellationException) {
                // Cancellation is rethrown so viewModelScope ends the coroutine instead of the
                // user seeing an Error state.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                _uploadState.value = UploadScreenState.Error(e.message ?: "Bilinmeyen hata")
            }
        }
    }

    /**
     * Entry point for picked files. It detects the type, then routes to one of three branches:
     * GIF, animated WebP or still image. Each branch ends in Success or falls through to the
     * shared catch blocks.
     */
    fun uploadFileFromUri(
        context: Context, 
        uri: Uri, 
        speed: Int, 
        loopMode: Int, 
        zoom: Float, 
        panX: Float, 
        panY: Float,
        useOptimization: Boolean,
        preferNativeGifEncoder: Boolean = false,
        rotation: Int = 0,
        imageQuality: ImageUploadQuality = ImageUploadQuality.HIGH_QUALITY,
        gifMaxQuality: Boolean = false
    ) {
        viewModelScope.launch {
            // Set only once the still-image branch is entered, so the catch blocks can pick an
            // image-specific fallback message.
            var isImageUploadFlow = false
            try {
                _uploadState.value = UploadScreenState.Uploading("Dosya tipi belirleniyor...")
                
                // Type detection has three steps: resolver type first, then file extension, then
                // header bytes. Each later step runs only when the earlier ones left the type
                // unknown or generic.
                var contentType: String? = context.contentResolver.getType(uri)
                // A URI without a path segment gets "upload.bin", which matches no known extension
                // and leaves the decision to header sniffing.
                val filename = uri.lastPathSegment ?: "upload.bin"
                
                if (contentType == null) {
                    val ext = filename.substringAfterLast('.', "").lowercase()
                    contentType = when (ext) {
                        "gif" -> "image/gif"
                        "jpg", "jpeg" -> "image/jpeg"
                        "png" -> "image/png"
                        else -> null
                    }
                }

                // Sniff magic bytes if type is still null or generic octet-stream
                var headerBytes: ByteArray? = null
                // Only four bytes are read. If no stream opens, headerBytes stays null and the
                // file cannot be recognized as GIF by its signature.
                if (contentType == null || contentType == "application/octet-stream") {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        val buffer = ByteArray(4)
                        if (input.read(buffer) > 0) headerBytes = buffer
                    }
                }

                // Either a gif MIME type or the three-byte signature in the sniffed header marks
                // the file as GIF.
                val isGif = contentType?.startsWith("image/gif") == true || 
                            (headerBytes != null && headerBytes!![0] == 0x47.toByte() && headerBytes!![1] == 0x49.toByte() && headerBytes!![2] == 0x46.toByte())

                if (isGif) {
                    val previewTransformApplied = hasPreviewTransform(zoom, panX, panY)
                    // Any one of these four conditions sends the GIF through GifProcessor. When
                    // none holds, the original bytes are uploaded untouched.
                    val shouldProcessGif =
                        useOptimization ||
                            previewTransformApplied ||
                            preferNativeGifEncoder ||
                            loopMode == 2

                    Log.i(
                        "GifUpload",
                        "viewModel uri=$uri useOptimization=$useOptimization previewTransform=$previewTransformApplied preferNative=$preferNativeGifEncoder shouldProcess=$shouldProcessGif"
                    )

                    if (!shouldProcessGif) {
                        coroutineScope {
                            // The file is read before old media is deleted, so an unreadable file
                            // fails without clearing the device.
                            val fileBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                ?: throw Exception("Dosya okunamadi.")
                            deleteAndVerify()
                            setUploading(
                                "GIF yukleniyor (${fileBytes.size / 1024}KB)...",
                                TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, fileBytes.size))
                            )
                            deviceRepository.uploadGifFileOnly(fileBytes, filename, speed, loopMode)
                            pollGifStatusUntilReady(fileBytes.size)
                            _uploadState.value = UploadScreenState.Success
                        }
                        return@launch
                    }

                    // Loop mode 2 becomes the processor's ping-pong flag, and the device then
                    // receives mode 0. For example, loopMode 2 gives pingPong true and mode 0,
                    // while loopMode 1 gives pingPong false and stays 1.
                    var effectiveLoopMode = loopMode
                    val pingPongForInputProcessing = effectiveLoopMode == 2
                    if (pingPongForInputProcessing) effectiveLoopMode = 0

                    // Speed and loop mode are not part of the key, so changing only those still
                    // reuses the cached bytes; the current values are sent with them.
                    val processingKey = buildOptimizedGifCacheKey(
                        uri = uri,
                        pingPong = pingPongForInputProcessing,
                        preferNativeEncoder = preferNativeGifEncoder,
                        zoom = zoom,
                        panX = panX,
                        panY = panY
                    )

                    _uploadState.value = UploadScreenState.Uploading("GIF Motoru başlatılıyor...")

                    // Reuse the optimized GIF only when the input, process, quality, and preview transform match.
                    val cachedBytes = if (_cachedOptimizedKey == processingKey && _cachedOptimizedMaxQuality == gifMaxQuality && _cachedOptimizedBytes != null) {
                        // A hit requires the same key, the same max-quality flag and non-null
                        // stored bytes.
                        _uploadState.value = UploadScreenState.Uploading("Önbellekten yükleniyor...")
                        _cachedOptimizedBytes
                    } else {
                        null
                    }

                    // Cached bytes must also exceed 10 bytes and pass GifFormatValidator.
                    // Otherwise the GIF is processed again, exactly as on a cache miss.
                    if (cachedBytes != null && cachedBytes.size > 10 &&
                        GifFormatValidator.validate(cachedBytes).isValid
                    ) {
                        deleteAndVerify()
                        _uploadState.value = UploadScreenState.Uploading("Önbellekten Yükleniyor (${cachedBytes.size / 1024}KB)...")
                        setUploading(
                            "Onbellekten yukleniyor (${cachedBytes.size / 1024}KB)...",
                            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, cachedBytes.size))
                        )
                        // The filename stored with the cache is used here, while speed and loop
                        // mode come from the current call.
                        deviceRepository.uploadGifFileOnly(
                            cachedBytes,
                            _cachedOptimizedFilename,
                            speed,
                            effectiveLoopMode
                        )
                        pollGifStatusUntilReady(cachedBytes.size)
                        _uploadState.value = UploadScreenState.Success
                    } else {
                        coroutineScope {
                            // Processing runs on Dispatchers.Default, and GifProcessor progress
                            // reaches the state through reportProgress. A null result throws, and
                            // the original file is not uploaded instead.
                            val result = withContext(Dispatchers.Default) {
                                GifProcessor.processGif(
                                    context = context,
                                    uri = uri,
                                    pingPong = pingPongForInputProcessing,
                                    zoom = zoom,
                                    panX = panX,
                                    panY = panY,
                                    preferNativeEncoder = preferNativeGifEncoder,
                                    maxQuality = gifMaxQuality,
                                    onProgress = ::reportProgress
                                ) ?: throw Exception("GIF optimize edilemedi. Orijinal dosya otomatik yüklenmedi.")
                            }
                            val optimizedBytes = result.data
                            // The cache is written before deletion and upload, so the bytes stay
                            // available for the next matching attempt even if this upload fails.
                            _cachedOptimizedKey = processingKey
                            _cachedOptimizedBytes = optimizedBytes
                            _cachedOptimizedSpeed = speed
                            _cachedOptimizedLoopMode = effectiveLoopMode
                            _cachedOptimizedFilename = filename
                            _cachedOptimizedMaxQuality = gifMaxQuality
                            // The summary is published before the upload, so it is shown even when
                            // the device later rejects the GIF.
                            _lastGifOpt.value = GifOptInfo(
                                originalBytes = result.originalSize,
                                finalBytes = optimizedBytes.size.toLong(),
                                stage = result.stage,
                                width = result.width,
                                height = result.height,
                                stageReports = result.stageReports
                            )
                            deleteAndVerify()
                            setUploading(
                                "GIF yukleniyor (${optimizedBytes.size / 1024}KB)...",
                                TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, optimizedBytes.size))
                            )
                            deviceRepository.uploadGifFileOnly(optimizedBytes, filename, speed, effectiveLoopMode)
                            pollGifStatusUntilReady(optimizedBytes.size)
                            _uploadState.value = UploadScreenState.Success
                        }
                    }

                // ── Animated WebP ──
                } else if (isAnimatedWebp(context, uri, contentType, filename)) {
                    // Uses the same loop-mode mapping as the GIF branch: mode 2 becomes ping-pong
                    // conversion plus device mode 0.
                    var effectiveLoopMode = loopMode
                    val pingPong = effectiveLoopMode == 2
                    if (pingPong) effectiveLoopMode = 0
                    coroutineScope {
                        val gifBytes = withContext(Dispatchers.Default) {
                            // This conversion is not cached, so each upload converts the WebP
                            // again.
                            AnimatedWebpConverter.toGif(context, uri, pingPong, zoom, panX, panY)
                        }
                        deleteAndVerify()
                        setUploading(
                            "GIF yukleniyor (${gifBytes.size / 1024}KB)...",
                            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, gifBytes.size))
                        )
                        // The device always receives the name "upload.gif" here, whatever the
                        // source file was called.
                        deviceRepository.uploadGifFileOnly(gifBytes, "upload.gif", speed, effectiveLoopMode)
                        pollGifStatusUntilReady(gifBytes.size)
                        _uploadState.value = UploadScreenState.Success
                    }

                // ── Regular image ──
                } else {
                    isImageUploadFlow = true
                    coroutineScope {
                        val imageBytes = processImageForUpload(context, uri, zoom, panX, panY, rotation, imageQuality)
                            ?: throw Exception("Image upload failed. Please try a smaller image.")
                        // Still images do not delete existing media; only the readiness wait comes
                        // before the send.
                        waitForImageUploadReady()
                        setUploading("Resim yukleniyor...")
                        sendPreparedImage(imageQuality, imageBytes)
                        _uploadState.value = UploadScreenState.Success
                    }
                }

            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // become a readable message.
                e.printStackTrace()
                _uploadState.value = UploadScreenState.Error("Image upload failed. Please try a smaller image.")
            } catch (e: CancellationException) {
                throw e  // structured concurrency — preserve cancellation
            } catch (e: Exception) {
                e.printStackTrace()
                // In the image flow, a missing exception message falls back to the smaller-image
                // hint; other flows use the generic text.
                val message = if (isImageUploadFlow) {
                    e.message ?: "Image upload failed. Please try a smaller image."
                } else {
                    e.message ?: "Bilinmeyen hata"
                }
                _uploadState.value = UploadScreenState.Error(message)
            } catch (e: Throwable) {
                // Catches any remaining Throwable last, after the more specific handlers above it.
                e.printStackTrace()
                _uploadState.value = UploadScreenState.Error(
                    if (isImageUploadFlow) "Image upload failed. Please try a smaller image."
                    else e.message ?: "Bilinmeyen hata"
                )
            }
        }
    }

    /**
     * Cropped image upload from the image screen: no zoom, pan or rotation on top of the crop.
     */
    fun uploadImage(context: Context, uri: Uri, quality: ImageUploadQuality) {
        // uploadImageAndSend receives this launched coroutine as its scope, so its readiness job
        // is a child of this coroutine. Zoom, pan and rotation are fixed at identity values.
        viewModelScope.launch {
            try {
                uploadImageAndSend(this, quality, context, uri, 1f, 0f, 0f, 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uploadState.value = UploadScreenState.Error(e.message ?: "Image upload failed. Please try a smaller image.")
            }
        }
    }

    /**
     * Failures show up as an Error state on the upload screen even though no upload is running.
     */
    fun setRaw565SwapBytes(enabled: Boolean) {
        viewModelScope.launch {
            try {
                deviceRepository.setRaw565SwapBytes(enabled)
            } catch (e: Exception) {
                _uploadState.value = UploadScreenState.Error(e.message ?: "RAW565 swap ayarlanamadi.")
            }
        }
    }

    fun setJpegSwapBytes(enabled: Boolean) {
        viewModelScope.launch {
            try {
                deviceRepository.setJpegSwapBytes(enabled)
            } catch (e: Exception) {
                _uploadState.value = UploadScreenState.Error(e.message ?: "JPEG swap ayarlanamadi.")
            }
        }
    }

    /**
     * Applies the swap setting for the chosen format before the readiness wait and the send. The
     * setting is therefore in place before the pattern goes out.
     */
    fun uploadImageTestPattern(raw565: Boolean, swapBytes: Boolean) {
        viewModelScope.launch {
            try {
                _uploadState.value = UploadScreenState.Uploading("Test deseni hazirlaniyor...")
                if (raw565) {
                    deviceRepository.setRaw565SwapBytes(swapBytes)
                } else {
                    deviceRepository.setJpegSwapBytes(swapBytes)
                }
                waitForImageUploadReady()

                // The pattern is built on Dispatchers.Default and sent on Dispatchers.IO.
                val data = withContext(Dispatchers.Default) {
                    createTestPatternData(raw565)
                }

                _uploadState.value = UploadScreenState.Uploading("Test deseni yukleniyor...")
                withContext(Dispatchers.IO) {
                    uploadTestPatternBytes(raw565, data)
                }
                _uploadState.value = UploadScreenState.Success
            } catch (e: Exception) {
                _uploadState.value = UploadScreenState.Error(
                    e.message ?: "Test pattern upload failed."
                )
            }
        }
    }

    /**
     * Deletes device media, pauses 500 ms, then polls stats every 300 ms for up to 3 s. It stops
     * once the GIF is reported cleared and free_heap is at least 24000.
     */
    private suspend fun deleteAndVerify() {
        // Show deleting step
        setUploading(
            "Eski medya siliniyor...",
            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.DEVICE_PREP_STANDARD))
        )
        setUploading(
            "Eski medya siliniyor...",
            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.DEVICE_PREP_FAST))
        )
        deviceRepository.deleteMedia()
        
        _uploadState.value = UploadScreenState.Uploading("Cihaz hazırlanıyor...")
        delay(500)
        
        // Wait up to 3s for the device to report a cleared GIF and enough free heap.
        setUploading(
            "Cihaz hazirlaniyor...",
            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.DEVICE_PREP_FAST))
        )
        val startWait = System.currentTimeMillis()
        val maxWait = 3000L
        var sawStatsResponse = false
        var deleteConfirmed = false
        
        // Elapsed time is checked only between requests, so a slow getDeviceStats call can push
        // the total past maxWait.
        while (System.currentTimeMillis() - startWait < maxWait) {
            try {
                val stats = deviceRepository.getDeviceStats()
                sawStatsResponse = true
                deleteConfirmed = isGifFullyCleared(stats)
                // Both conditions must hold in the same reading. For example, free_heap 30000 with
                // uploads_in_progress true keeps polling.
                if (stats.free_heap >= 24000 && deleteConfirmed) break
            } catch (e: Exception) {}
            delay(300)
        }

        // If stats were available but explicit delete confirmation was not seen, keep a short safety pause.
        if (sawStatsResponse && !deleteConfirmed) {
            // If stats arrived but the last reading did not show a cleared GIF, another 500 ms
            // passes. If no reading ever succeeded, no extra pause is added. The worst case is
            // about 500 + 3000 + 500 ms plus request time.
            delay(500)
        }
    }

    /**
     * Faster device prep: delete media, then a short readiness poll.
     */
    private suspend fun deleteAndVerifyFast() {
        // Lighter prep than deleteAndVerify: a 350 ms pause, a 1600 ms window and 200 ms polling.
        // It exits on free heap above 25000 with no upload running and does not check that the GIF
        // was cleared.
        _uploadState.value = UploadScreenState.Uploading("Eski medya siliniyor...")
        deviceRepository.deleteMedia()

        _uploadState.value = UploadScreenState.Uploading("Cihaz hazırlanıyor...")
        delay(350)

        val startWait = System.currentTimeMillis()
        val maxWait = 1600L
        while (System.currentTimeMillis() - startWait < maxWait) {
            try {
                val stats = deviceRepository.getDeviceStats()
                if (stats.free_heap > 25000 && !stats.uploads_in_progress) {
                    break
                }
            } catch (e: Exception) { }
            delay(200)
        }
    }

    /**
     * Cheap readiness poll for inline image uploads, without deleting media.
     */
    private suspend fun waitForImageUploadReady() {
        // Same polling shape as deleteAndVerifyFast but without deleteMedia. If the window passes
        // without a ready reading, it returns normally and the caller uploads anyway.
        _uploadState.value = UploadScreenState.Uploading("Cihaz hazırlanıyor...")
        delay(250)

        val startWait = System.currentTimeMillis()
        val maxWait = 1600L
        while (System.currentTimeMillis() - startWait < maxWait) {
            try {
                val stats = deviceRepository.getDeviceStats()
                if (stats.free_heap > 25000 && !stats.uploads_in_progress) {
                    break
                }
            } catch (e: Exception) { }
            delay(200)
        }
    }

    /**
     * Polls getGifStatus every 300 ms for up to 12 s and returns as soon as the device reports
     * playing or verified playback. Otherwise it throws with a reason derived from the last status
     * received.
     */
    private suspend fun pollGifStatusUntilReady(gifSizeBytes: Int) {
        setUploading("GIF hazirlaniyor...", null)

        val startedAt = System.currentTimeMillis()
        val timeoutMs = 12000L
        var lastStatus: GifStatusResponse? = null
        while (System.currentTimeMillis() - startedAt < timeoutMs) {
            try {
                val status = deviceRepository.getGifStatus()
                _gifDebugInfo.value = status
                lastStatus = status
                when {
                    status.gifPlaying || status.playbackVerified -> return
                    // Three or more reported failures end polling early instead of waiting out the
                    // timeout; fewer failures keep it polling.
                    status.gifFailed && status.failCount >= 3 -> break
                }
            } catch (e: Exception) { }
            delay(300)
        }

        // Cases are checked in order and the first match wins: no status, device failure, missing
        // file, low memory, then unverified. For example, gifFailed false, hasGif true and
        // freeHeap 18000 give the low-memory message, while freeHeap 0 falls outside 1..<24000 and
        // gives the generic one.
        val reason = when {
            lastStatus == null -> "Cihazdan GIF durumu alinamadi (baglanti sorunu)."
            lastStatus.gifFailed -> {
                // lastError is preferred, and lastUploadError is used only when lastError is
                // blank.
                val msg = lastStatus.lastError.ifBlank { lastStatus.lastUploadError }
                when {
                    msg.isNotBlank() -> "GIF cihazda acilamadi: $msg"
                    else -> "GIF cihazda acilamadi (decode hatasi)."
                }
            }
            !lastStatus.hasGif -> "GIF cihaza ulasmadi (dosya bulunamadi)."
            lastStatus.gifOpenBlockedByHeap || lastStatus.freeHeap in 1..<24000 ->
                "Cihaz bellegi yetersiz; GIF oynatilamadi. Daha kucuk/optimize bir GIF deneyin."
            else -> "GIF cihazda oynatildigi dogrulanamadi. Tekrar deneyin veya 'Optimize' modunu kullanin."
        }
        throw Exception(reason)
    }

    /**
     * Returns null both when the resolver yields no stream and when reading throws; only the
     * thrown case is logged.
     */
    private fun readUriAsByteArray(context: Context, uri: Uri): ByteArray? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Runs transformImageForUpload on Dispatchers.Default. A null result is passed through for
     * callers to handle, and uploadImageAndSend uses it to retry at another quality.
     */
    private suspend fun processImageForUpload(
        context: Context,
        imageUri: Uri,
        zoomLevel: Float,
        panOffsetX: Float,
        panOffsetY: Float,
        rotationAngle: Int = 0,
        quality: ImageUploadQuality = ImageUploadQuality.HIGH_QUALITY
    ): ByteArray? = withContext(Dispatchers.Default) {
        transformImageForUpload(quality, context, imageUri, zoomLevel, panOffsetX, panOffsetY, rotationAngle)
    }

    /**
     * Opens only files already labeled WebP by MIME type or extension. It checks the first read of
     * up to 4096 bytes for the container tag at bytes 0-3, the form type at bytes 8-11, and an
     * ANIM tag anywhere after byte 12. An ANIM tag beyond that first read, or any read error,
     * yields false.
     */
    private fun isAnimatedWebp(context: Context, uri: Uri, contentType: String?, filename: String): Boolean {
        val ext = filename.substringAfterLast('.', "").lowercase()
        val isWebp = contentType?.contains("webp", ignoreCase = true) == true || ext == "webp"
        if (!isWebp) return false
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return false
            input.use {
                val header = ByteArray(4096)
                val bytesRead = it.read(header)
                if (bytesRead < 12) return@use false
                val isRiff = header[0] == 0x52.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() && header[3] == 0x46.toByte()
                val isWebP = bytesRead >= 12 && header[8] == 0x57.toByte() && header[9] == 0x45.toByte() && header[10] == 0x42.toByte() && header[11] == 0x50.toByte()
                if (!isRiff || !isWebP) return@use false
                val animTag = "ANIM".toByteArray()
                // The bound bytesRead - 3 keeps i + 3 within the bytes actually read.
                for (i in 12 until bytesRead - 3) {
                    if (header[i] == animTag[0] && header[i + 1] == animTag[1] && header[i + 2] == animTag[2] && header[i + 3] == animTag[3]) return@use true
                }
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Passed to GifProcessor as its onProgress callback. It may run on Dispatchers.Default, and
     * MutableStateFlow accepts value writes from any thread.
     */
    internal fun reportProgress(progressMsg: String) {
        _uploadState.value = UploadScreenState.Uploading(progressMsg)
    }

    /**
     * Full delete-and-wait prep, started as the warm-up job by both optimize paths.
     */
    internal suspend fun deviceReady() {
        deleteAndVerify()
    }

    suspend fun sendPreparedImage(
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

    /**
     * Same routing as sendPreparedImage, but JPEG test patterns get their own filename.
     */
    suspend fun uploadTestPatternBytes(raw565: Boolean, bytes: ByteArray) {
        if (raw565) {
            deviceRepository.uploadImageRaw565(bytes)
        } else {
            deviceRepository.uploadImage(bytes, "jpeg-test-pattern.jpg")
        }
    }

    /**
     * Processes the image while waiting for device readiness in parallel, in scope on
     * Dispatchers.IO. If raw565 output fails, it retries with HIGH_QUALITY and then SMALL_FILE.
     * Any other quality that fails is not retried.
     */
    suspend fun uploadImageAndSend(
        scope: CoroutineScope,
        quality: ImageUploadQuality,
        context: Context,
        imageUri: Uri,
        zoomLevel: Float,
        panOffsetX: Float,
        panOffsetY: Float,
        rotationAngle: Int,
    ) {
        val preWake = scope.async(Dispatchers.IO) { waitForImageUploadReady() }
        _uploadState.value = UploadScreenState.Uploading("Resim işleniyor...")

        var effectiveQuality = quality
        var imageBytes = processImageForUpload(
            context = context,
            imageUri = imageUri,
            zoomLevel = zoomLevel,
            panOffsetX = panOffsetX,
            panOffsetY = panOffsetY,
            rotationAngle = rotationAngle,
            quality = effectiveQuality,
        )

        // effectiveQuality records which quality actually produced bytes, so sendPreparedImage
        // routes by that quality's raw565 flag rather than the one requested.
        if (imageBytes == null && effectiveQuality.raw565) {
            effectiveQuality = ImageUploadQuality.HIGH_QUALITY
            imageBytes = processImageForUpload(
                context = context,
                imageUri = imageUri,
                zoomLevel = zoomLevel,
                panOffsetX = panOffsetX,
                panOffsetY = panOffsetY,
                rotationAngle = rotationAngle,
                quality = effectiveQuality,
            )
            if (imageBytes == null) {
                effectiveQuality = ImageUploadQuality.SMALL_FILE
                imageBytes = processImageForUpload(
                    context = context,
                    imageUri = imageUri,
                    zoomLevel = zoomLevel,
                    panOffsetX = panOffsetX,
                    panOffsetY = panOffsetY,
                    rotationAngle = rotationAngle,
                    quality = effectiveQuality,
                )
            }
        }

        // On total failure the readiness job is cancelled so it stops polling before the error is
        // thrown.
        val finalImageBytes = imageBytes ?: run {
            preWake.cancel()
            throw Exception("Image upload failed. Please try a smaller image.")
        }
        // The send waits for the readiness poll, which ends within its 1600 ms window plus request
        // time.
        preWake.await()

        _uploadState.value = UploadScreenState.Uploading("Resim Yükleniyor...")
        setUploading(
            "Resim yukleniyor (${finalImageBytes.size / 1024}KB)...",
            TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.IMAGE, finalImageBytes.size)),
        )
        withContext(Dispatchers.IO) {
            sendPreparedImage(effectiveQuality, finalImageBytes)
        }

        _uploadState.value = UploadScreenState.Success
    }

    /**
     * Uploads a prepared sticker GIF and polls its status until the device reports it ready.
     */
    suspend fun uploadPreparedSticker(loopMode: Int, bytes: ByteArray, speed: Int) {
        // Unlike the other suspending upload functions, this one turns failures into an Error
        // state itself instead of rethrowing them.
        try {
            // Ping-pong (2) is sent to the device as loop mode 0.
            val normalizedLoopMode = if (loopMode == 2) 0 else loopMode
            setUploading("Sticker cihaz için hazırlanıyor...")
            deleteAndVerify()

            setUploading(
                "Sticker yükleniyor (${bytes.size / 1024}KB)...",
                TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.STICKER_GIF, bytes.size)),
            )
            // Uses the STICKER_GIF estimate profile rather than the GIF one.
            deviceRepository.uploadGifFileOnly(bytes, "sticker.gif", speed, normalizedLoopMode)
            pollGifStatusUntilReady(bytes.size)
            _uploadState.value = UploadScreenState.Success
        } catch (e: Exception) {
            _uploadState.value = UploadScreenState.Error(e.message ?: "Sticker yükleme hatası")
        }
    }

    /**
     * Uploads the original GIF after checks. deleteAndVerify starts at once in scope, so device
     * clearing overlaps with reading and validation. Each rejection cancels it, which stops only
     * the part that has not yet run.
     */
    suspend fun uploadGifFromUri(
        scope: CoroutineScope,
        context: Context, uri: Uri,
        filename: String, speed: Int, loopMode: Int
    ) {
        val deleteDeferred = scope.async { deleteAndVerify() }
        setUploading("Orijinal dosya okunuyor...")
        val gifBytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }

        if (gifBytes == null) {
            deleteDeferred.cancel()
            throw Exception("Dosya okunamadı!")
        }

        // A failed validation throws the validator's own reason text.
        val validation = GifFormatValidator.validate(
            gifBytes,
            65535
        )
        if (!validation.isValid) {
            deleteDeferred.cancel()
            throw Exception(validation.reason)
        }

        // The size cap is checked after format validation, so an invalid file reports the
        // validator's reason first.
        if (gifBytes.size > GIF_DIRECT_UPLOAD_LIMIT_BYTES) {
            deleteDeferred.cancel()
            throw Exception(
                "GIF çok büyük (${gifBytes.size / 1024}KB)!\n" +
                        "GIF açılamadı."
            )
        }

        // GIF header'dan çözünürlük kontrolü (width/height little-endian 2 byte)
        if (gifBytes.size >= 10) {
            // Worked example: bytes 6 and 7 holding 0x40 and 0x01 give 0x40 or (0x01 shl 8) = 320,
            // which exceeds 240 and is rejected. Masking with 0xFF stops sign extension for bytes
            // above 127.
            val gifWidth = (gifBytes[6].toInt() and 0xFF) or
                    ((gifBytes[7].toInt() and 0xFF) shl 8)
            val gifHeight = (gifBytes[8].toInt() and 0xFF) or
                    ((gifBytes[9].toInt() and 0xFF) shl 8)
            if (gifWidth > 240 ||
                gifHeight > 240
            ) {
                deleteDeferred.cancel()
                throw Exception(
                    "GIF çözünürlüğü çok büyük (${gifWidth}×${gifHeight})!\n" +
                            "ESP32 ekranı 240×240 pikseldir.\n" +
                            "Lütfen 'Optimize' modunu açarak gönderin."
                )
            }
        }

        // The upload starts only after the parallel deletion has finished.
        deleteDeferred.await()
        _uploadState.value = UploadScreenState.Uploading(
            "Orijinal Yükleniyor (${gifBytes.size / 1024}KB)..."
        )
        setUploading(
            "Orijinal Yukleniyor (${gifBytes.size / 1024}KB)...",
            TimedProgressInfo(
                estimateTransferDurationMs(
                    UploadTransferProfile.GIF,
                    gifBytes.size
                )
            )
        )

        // loopMode is sent as given, without the mode-2 mapping used elsewhere.
        deviceRepository.uploadGifFileOnly(gifBytes, filename, speed, loopMode)
        pollGifStatusUntilReady(gifBytes.size)
        _uploadState.value = UploadScreenState.Success
    }

    internal suspend fun optimizeAndUploadGif(
        scope: CoroutineScope, context: Context, uri: Uri, isPingPong: Boolean,
        zoom: Float, panX: Float, panY: Float,
        preferNativeGifEncoder: Boolean, gifMaxQuality: Boolean,
        cacheKey: OptimizedGifCacheKey, speed: Int, espLoopMode: Int, filename: String
    ) {
        // Started lazily: the device is only prepared once the optimized GIF is ready
        val deviceWarmup = scope.async(start = CoroutineStart.LAZY) { deviceReady() }
        // Runs in the caller's context, reporting progress through reportProgress.
        val result = GifProcessor.processGif(
            context, uri, isPingPong, zoom, panX, panY,
            preferNativeGifEncoder, gifMaxQuality,
            onProgress = this::reportProgress
        )

        // A result of 10 bytes or less counts as failure. Cancelling the lazy warm-up here means
        // deletion never ran, so the device keeps its current media.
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
        _cachedOptimizedMaxQuality = gifMaxQuality

        // await starts the lazy job at this point, so the device is cleared only after
        // optimization succeeded and the cache was written.
        deviceWarmup.await()
        // Stage 0 adds no suffix; for example, stage 2 gives "Optimize Aşama 2 Yükleniyor
        // (…KB)...".
        val stageInfo = if (result.stage > 0) " Aşama ${result.stage}" else ""
        _uploadState.value = UploadScreenState.Uploading("Optimize$stageInfo Yükleniyor (${result.data.size / 1024}KB)...")
        setUploading("Optimize$stageInfo yukleniyor (${result.data.size / 1024}KB)...", TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.GIF, result.data.size)))

        try {
            deviceRepository.uploadGifFileOnly(result.data, filename, speed, espLoopMode)
            pollGifStatusUntilReady(result.data.size)
            // The summary is published only after playback is confirmed, and its final size comes
            // from result.optimizedSize.
            _lastGifOpt.value = GifOptInfo(
                result.originalSize,
                result.optimizedSize,
                result.stage,
                result.width,
                result.height,
                result.stageReports
            )
            _uploadState.value = UploadScreenState.Success
        } catch (e: Exception) {
            // A failed upload or poll drops the cache, so the next attempt reprocesses instead of
            // resending these bytes.
            _cachedOptimizedBytes = null; _cachedOptimizedKey = null
            Log.e("GifUpload", "optimized upload failed; raw fallback disabled", e)
            throw e
        }
    }

    /**
     * Sticker version of optimizeAndUploadGif: no caching, no max-quality or encoder option, and
     * the name "sticker.gif" on the device.
     */
    suspend fun optimizeAndUploadStickerGif(
        scope: CoroutineScope, context: Context, uri: Uri, isPingPong: Boolean,
        zoom: Float, panX: Float, panY: Float, speed: Int, espLoopMode: Int
    ) {
        // Started eagerly, so deletion runs alongside conversion. A conversion failure cancels
        // only the part that has not yet run.
        val deviceWarmup = scope.async { deviceReady() }
        _uploadState.value = UploadScreenState.Uploading("Animasyonlu sticker işleniyor...")
        val result = GifProcessor.processGif(context, uri, isPingPong, zoom, panX, panY, onProgress = this::reportProgress)
        if (result == null || result.data.size <= 10) {
            deviceWarmup.cancel()
            throw Exception("Animasyonlu sticker dönüştürülemedi.\nFarklı bir sticker deneyin.")
        }
        deviceWarmup.await()
        _uploadState.value = UploadScreenState.Uploading("Sticker Yükleniyor (${result.data.size / 1024}KB)...")
        setUploading("Sticker yukleniyor (${result.data.size / 1024}KB)...", TimedProgressInfo(estimateTransferDurationMs(UploadTransferProfile.STICKER_GIF, result.data.size)))
        // espLoopMode is forwarded as given.
        deviceRepository.uploadGifFileOnly(result.data, "sticker.gif", speed, espLoopMode)
        pollGifStatusUntilReady(result.data.size)
        _lastGifOpt.value = GifOptInfo(
            result.originalSize,
            result.optimizedSize,
            result.stage,
            result.width,
            result.height,
            result.stageReports
        )
        _uploadState.value = UploadScreenState.Success
    }
}
