/*
 * Turns a picked video into a looping 240×240 GIF, then sends it to a friend or the device, or
 * saves it to the gallery. loadVideo opens one MediaMetadataRetriever that stays in `retriever`
 * until the next load or onCleared. Every use of it, for loading, preview and encoding, goes
 * through retrieverMutex, so it is never read while being replaced or released. setTrim,
 * setPreviewPosition and the crop methods edit the immutable state in uiState; convert takes a
 * snapshot of it and runs encodeAttempt passes that draw each frame through renderFrame240.
 * uploadResult and saveResultToGallery act only on the resultFile that a finished convert leaves.
 */
package com.solletro.android.features.videotogif

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.friends.FriendRepository
import com.solletro.android.upload.GifEncoder
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoToGifViewModel(
    private val deviceRepository: DeviceRepository,
    private val friendRepository: FriendRepository
) : ViewModel() {

    /**
     * Screen state; convert and encodeAttempt write it through update(), while the other methods
     * assign a copy of the value they read.
     */
    private val _uiState = MutableStateFlow(VideoToGifState())
    val uiState: StateFlow<VideoToGifState> = _uiState.asStateFlow()

    /**
     * Retriever for the current video, null before the first successful setDataSource and after
     * onCleared.
     */
    private var retriever: MediaMetadataRetriever? = null
    private val retrieverMutex = Mutex()
    /**
     * Counter of preview requests; each setPreviewPosition takes the next number, and a background
     * grab whose number is no longer the latest is dropped so only the most recent seek shows.
     */
    private var previewRequestSeq: Long = 0

    companion object {
        /**
         * Trim span limits in milliseconds enforced by setTrim; loadVideo also caps the initial
         * range at MAX_CLIP_MS.
         */
        const val MIN_CLIP_MS = 500L
        const val MAX_CLIP_MS = 10_000L
        /**
         * Side of the square output in pixels; MAX_FRAMES caps frames per encoding attempt, and
         * MAX_GIF_BYTES is the size at which convert stops retrying.
         */
        const val TARGET_SIZE = 240
        const val MAX_FRAMES = 100
        const val MAX_GIF_BYTES = 1_550_000L

        val FPS_OPTIONS = listOf(5, 8, 10, 12)
    }

    /**
     * Videoyu yükle ve metadata çıkar.
     */
    fun loadVideo(context: Context, uri: Uri) {
        // Refusing a new video mid-encode keeps the retriever that encodeAttempt reads unchanged
        // while it runs.
        if (_uiState.value.isConverting || _uiState.value.isUploading) return

        // Starts from a fresh default state, so trim, crop, fps and any previous result reference
        // are dropped.
        _uiState.value = VideoToGifState(isLoadingVideo = true)

        viewModelScope.launch {
            try {
                val (duration, firstFrame, fileName) = withContext(Dispatchers.IO) {
                    retrieverMutex.withLock {
                        // The old retriever is released inside the lock, so no preview or encode
                        // grab can still be using it.
                        retriever?.release()
                        retriever = null

                        val r = MediaMetadataRetriever()
                        // A failed setDataSource releases the new retriever and rethrows, leaving
                        // `retriever` null; the outer catch turns this into errorMessage.
                        try { r.setDataSource(context, uri) } catch (e: Exception) { r.release(); throw e }
                        retriever = r

                        val durStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        // Duration arrives as a millisecond string; a missing or non-numeric value
                        // becomes 0 and fails the check below.
                        val durationMs = durStr?.toLongOrNull() ?: 0L
                        // Time is in microseconds; this first frame becomes the initial preview
                        // and supplies the frame size.
                        val frame = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        // Example: a last segment "primary:Movies/clip.mp4" gives "clip.mp4"; a
                        // null or blank segment gives "video".
                        val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "video"

                        Triple(durationMs, frame, name)
                    }
                }

                if (duration <= 0 || firstFrame == null) {
                    throw Exception("Video okunamadı veya kare çıkarılamadı.")
                }

                val videoWidth = firstFrame.width
                val videoHeight = firstFrame.height
                
                // Example: a 25 000 ms video starts with 0–10 000 ms selected; a 4 000 ms video
                // starts fully selected.
                val initialEnd = minOf(duration, MAX_CLIP_MS)

                _uiState.value = VideoToGifState(
                    videoUri = uri,
                    videoName = fileName,
                    durationMs = duration,
                    frameWidth = videoWidth,
                    frameHeight = videoHeight,
                    trimStartMs = 0L,
                    trimEndMs = initialEnd,
                    previewBitmap = firstFrame,
                    previewPositionMs = 0L
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // Replacing the whole state leaves videoUri null and durationMs 0, so setTrim,
                // setPreviewPosition and convert return early until a load succeeds.
                _uiState.value = VideoToGifState(
                    errorMessage = "Video yüklenemedi: ${e.message}"
                )
            }
        }
    }

    /**
     * Trim aralığını güncelle; 10 sn sınırı ve minimum süreyi garanti eder.
     */
    fun setTrim(startMs: Long, endMs: Long) {
        val state = _uiState.value
        // Without a loaded video there is no range to clamp into.
        if (state.durationMs <= 0) return

        var s = startMs.coerceIn(0L, state.durationMs)
        var e = endMs.coerceIn(0L, state.durationMs)
        // Handles dragged past each other are swapped rather than rejected, e.g. (7000, 3000)
        // becomes (3000, 7000).
        if (e < s) {
            val tmp = s; s = e; e = tmp
        }

        // 10 sn sınırı — her iki uçtan birini serbest etmek gerekebilir.
        if (e - s > MAX_CLIP_MS) {
            // Başlangıç değişmişse bitişi kaydır; aksi halde başlangıcı öne çek.
            if (s != state.trimStartMs) {
                // Example: stored 5 000–15 000, start dragged to 3 000 gives a 12 000 ms span, so
                // the end is pulled in to 13 000.
                e = s + MAX_CLIP_MS
            } else {
                // Example: stored 0–10 000, end dragged to 15 000 with the start unchanged gives 5
                // 000–15 000.
                s = e - MAX_CLIP_MS
            }
        }
        if (e - s < MIN_CLIP_MS) {
            // Çok kısa — MIN_CLIP_MS kadar uzat, video bitiyorsa geriye kaydır.
            e = (s + MIN_CLIP_MS).coerceAtMost(state.durationMs)
            // Example with a 20 000 ms video: 19 800–19 900 becomes 19 500–20 000; a video shorter
            // than MIN_CLIP_MS ends up as 0 to its full duration, still below the minimum.
            s = (e - MIN_CLIP_MS).coerceAtLeast(0L)
        }

        // The preview follows only the start handle; moving just the end leaves the preview frame
        // alone.
        val startChanged = s != state.trimStartMs
        _uiState.value = state.copy(trimStartMs = s, trimEndMs = e)
        
        // Runs after the state write because setPreviewPosition clamps against the trim range it
        // reads from uiState.
        if (startChanged) {
            setPreviewPosition(s)
        }
    }

    /**
     * Stored as given; convert uses it as the first attempt's frame rate and encodeAttempt divides
     * by it.
     */
    fun setFps(fps: Int) {
        _uiState.value = _uiState.value.copy(fps = fps)
    }

    fun setPreviewPosition(positionMs: Long) {
        val state = _uiState.value
        if (state.videoUri == null) return

        // The preview shows only frames inside the selected clip.
        val clampedMs = positionMs.coerceIn(state.trimStartMs, state.trimEndMs)

        // The launched job compares its number against this counter twice, before the grab and
        // before publishing.
        previewRequestSeq += 1
        val seq = previewRequestSeq

        // previewPositionMs updates at once; the bitmap follows asynchronously.
        _uiState.value = state.copy(previewPositionMs = clampedMs)

        viewModelScope.launch(Dispatchers.IO) {
            val bitmap = retrieverMutex.withLock {
                try {
                    // A newer request arrived while this one waited for the lock, so its seek is
                    // skipped.
                    if (seq != previewRequestSeq) return@withLock null
                    // Milliseconds to microseconds; CLOSEST_SYNC returns the nearest keyframe,
                    // which can differ from the exact position.
                    retriever?.getFrameAtTime(clampedMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } catch (e: Exception) {
                    null
                }
            }
            // Checked again because a newer request may have started during the grab; a null
            // result leaves the old bitmap showing.
            if (bitmap != null && seq == previewRequestSeq) {
                _uiState.value = _uiState.value.copy(previewBitmap = bitmap)
            }
        }
    }

    /**
     * Kadraj hareketi.
     * `zoomFactor` çarpan, `panDxPx/Dy` biriken delta.
     */
    fun updateCrop(panDxPx: Float, panDyPx: Float, zoomFactor: Float) {
        // Zoom compounds and pan accumulates, e.g. zoom 4 times factor 1.5 gives 6, clamped to 5;
        // pan stays in the caller's pixels and encodeAttempt converts it with the display density.
        val s = _uiState.value
        _uiState.value = s.copy(
            cropZoom = (s.cropZoom * zoomFactor).coerceIn(0.3f, 5f),
            cropPanX = s.cropPanX + panDxPx,
            cropPanY = s.cropPanY + panDyPx
        )
    }

    /**
     * Same 0.3–5 zoom range as updateCrop, but pan is taken as given with no clamp.
     */
    fun setCropAbsolute(zoom: Float, panXPx: Float, panYPx: Float) {
        _uiState.value = _uiState.value.copy(
            cropZoom = zoom.coerceIn(0.3f, 5f),
            cropPanX = panXPx,
            cropPanY = panYPx
        )
    }

    fun resetCrop() {
        _uiState.value = _uiState.value.copy(
            cropZoom = 1f, cropPanX = 0f, cropPanY = 0f
        )
    }

    /**
     * Crop ayarlarını 240×240 bitmap üzerinde uygular.
     *
     * Pan değerleri dp cinsinden gelir ve Canvas transform ile doğrudan
     * çıktı piksellerine uygulanır.
     */
    private fun renderFrame240(
        src: Bitmap,
        zoom: Float,
        panDpX: Float,
        panDpY: Float
    ): Bitmap {
        val outputPx = TARGET_SIZE.toFloat()
        val w = src.width.toFloat()
        val h = src.height.toFloat()

        // Baseline fit: kareye sığdıran en küçük scale, ortalanmış.
        val baseline = minOf(outputPx / w, outputPx / h)
        // Floors zoom at 0.1; states built by the crop methods already hold at least 0.3.
        val currentZoom = zoom.coerceAtLeast(0.1f)

        // The matrix applies its steps in post order: fit, center, zoom, pan. Example: a 1920×1080
        // frame gets baseline min(0.125, 0.222) = 0.125, becomes 240×135 and is shifted down 52.5
        // px, leaving bars above and below.
        val m = Matrix()
        m.postScale(baseline, baseline)
        m.postTranslate((outputPx - w * baseline) / 2f, (outputPx - h * baseline) / 2f)
        // Zoom pivots on the output center, so an unpanned frame stays centered; the pan added
        // afterwards is not scaled by zoom.
        m.postScale(currentZoom, currentZoom, outputPx / 2f, outputPx / 2f)
        // pan dp cinsinden tutulduğu için doğrudan çıktı px'inde uygula
        m.postTranslate(panDpX, panDpY)

        val output = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Black shows wherever the transformed frame does not cover the square, such as letterbox
        // bars or zoom below 1.
        canvas.drawColor(Color.BLACK)
        // FILTER_BITMAP_FLAG turns on bilinear filtering for a smoother downscale.
        canvas.drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))
        return output
    }

    /**
     * GIF'i üret. Çıktı 240×240.
     * Büyük çıktı için kalite kademeli düşürülür (dither + fps + sample).
     */
    fun convert(context: Context) {
        val state = _uiState.value
        // A second tap during a conversion is ignored, as is a tap before a video is loaded.
        if (state.videoUri == null || state.isConverting) return

        // Clears the previous result reference and messages so the UI shows progress instead of
        // stale output.
        _uiState.value = state.copy(
            isConverting = true,
            conversionProgress = "Hazırlanıyor...",
            resultFile = null,
            resultSizeBytes = 0L,
            message = null,
            errorMessage = null
        )

        // Works from the `state` snapshot taken above, so trim, fps or crop changes made while
        // encoding do not affect this run.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Attempts go from the chosen fps with sample 10, to at most 8 fps with sample 14,
                // to 5 fps with sample 18, and only the first dithers. Example: fps 12 tries
                // (12,10), (8,14), (5,18); fps 5 tries (5,10), (5,14), (5,18).
                val baseFps = state.fps

                // Deneme sırası: ya FPS ya kalite düşürülerek limite çekilir
                val attempts = listOf(
                    Pair(baseFps, 10),
                    Pair(minOf(baseFps, 8), 14),
                    Pair(5, 18)
                ).distinct()

                var finalFile: File? = null
                var finalSize = 0L

                // Stops at the first file within MAX_GIF_BYTES; if none fits, the last attempt's
                // file is kept.
                for ((idx, attempt) in attempts.withIndex()) {
                    val (fps, sample) = attempt
                    val file = encodeAttempt(context, state, fps, sample, idx, attempts.size)
                    // Önceki deneme dosyasını temizle
                    finalFile?.delete()
                    // A replaced attempt file is deleted only after the next one has been written.
                    finalFile = file
                    finalSize = file.length()
                    if (finalSize <= MAX_GIF_BYTES) break
                }

                val file = finalFile ?: throw Exception("GIF üretilemedi")

                // Oversized output is still offered as the result, with a warning in message
                // rather than errorMessage.
                if (finalSize > MAX_GIF_BYTES) {
                    _uiState.update { it.copy(
                        isConverting = false,
                        resultFile = file,
                        resultSizeBytes = finalSize,
                        message = "GIF üretildi ama boyut büyük (${formatSize(finalSize)}). Daha kısa bir bölüm seçmen önerilir."
                    ) }
                } else {
                    _uiState.update { it.copy(
                        isConverting = false,
                        resultFile = file,
                        resultSizeBytes = finalSize
                    ) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // resultFile stays null from the reset above, so uploadResult and
                // saveResultToGallery return early after a failure.
                _uiState.update { it.copy(
                    isConverting = false,
                    errorMessage = "Dönüştürme başarısız: ${e.message}"
                ) }
            }
        }
    }

    /**
     * Tek bir kodlama denemesi — farklı fps/sample kombinasyonu için.
     * TARGET_SIZE × TARGET_SIZE cache dosyasına yazar.
     */
    private suspend fun encodeAttempt(
        context: Context,
        state: VideoToGifState,
        fps: Int,
        sample: Int,
        attemptIdx: Int,
        totalAttempts: Int
    ): File {
        val clipDurationMs = state.trimEndMs - state.trimStartMs
        // Example: 10 000 ms at 10 fps gives 100 frames; at 12 fps 120 is capped to 100; a 50 ms
        // clip at 10 fps gives 0, raised to 1.
        val frameCount = ((clipDurationMs * fps) / 1000L).toInt()
            .coerceIn(1, MAX_FRAMES)
        // Spreads the clip evenly over the frames so playback keeps real time, with 1000/fps as a
        // floor. Example: 10 000 ms at 12 fps gives 100 frames of 100 ms (floor 83); 50 ms at 10
        // fps gives 50, raised to 100.
        val frameDelayMs = (clipDurationMs / frameCount).toInt().coerceAtLeast(1000 / fps)

        val file = File(context.cacheDir, "video_to_gif_${System.currentTimeMillis()}.gif")

        // Only retries are marked in the progress text, e.g. " (deneme 2)" on the second attempt.
        val attemptLabel = if (totalAttempts > 1 && attemptIdx > 0) " (deneme ${attemptIdx + 1})" else ""

        // Pan is divided by density, and renderFrame240 applies the result as output pixels; e.g.
        // a 60 px pan on a density-3 screen moves the 240 px frame by 20 px.
        val density = context.resources.displayMetrics.density
        val panDpX = state.cropPanX / density
        val panDpY = state.cropPanY / density

        FileOutputStream(file).use { fos ->
            val encoder = GifEncoder()
            encoder.setRepeat(0)
            encoder.setDelay(frameDelayMs)
            encoder.setSample(sample)
            encoder.setDither(attemptIdx == 0)
            encoder.setSize(TARGET_SIZE, TARGET_SIZE)

            // Frames are added between start and finish; use closes the stream either way,
            // including when the no-frames exception below is thrown.
            encoder.start(fos)

            var added = 0
            for (i in 0 until frameCount) {
                // Samples are evenly spaced from trimStartMs, with the last one step before
                // trimEndMs; e.g. 0–3 000 ms in 30 frames samples 0, 100, …, 2 900.
                val frameMs = state.trimStartMs + (i * clipDurationMs / frameCount)

                // The lock is taken per frame, so preview requests can run between frames.
                val srcFrame = retrieverMutex.withLock {
                    try {
                        // OPTION_CLOSEST gives the exact frame; a null result falls back to the
                        // nearest keyframe, and an exception skips the frame.
                        retriever?.getFrameAtTime(frameMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)
                            ?: retriever?.getFrameAtTime(frameMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    } catch (e: Exception) {
                        null
                    }
                }

                // Skipped frames are not replaced while the per-frame delay stays fixed, so the
                // animation runs shorter than the clip.
                if (srcFrame != null) {
                    val rendered = renderFrame240(srcFrame, state.cropZoom, panDpX, panDpY)
                    // Both bitmaps are recycled right after use to keep memory flat across up to
                    // 100 frames; rendered is recycled only after addFrame returns.
                    srcFrame.recycle()
                    encoder.addFrame(rendered)
                    rendered.recycle()
                    added++

                    _uiState.update { it.copy(
                        conversionProgress = "Kare ${i + 1}/$frameCount$attemptLabel"
                    ) }
                }
            }

            // An attempt in which every grab failed throws, and convert turns that into
            // errorMessage.
            if (added == 0) throw Exception("Videodan hiç kare çıkarılamadı")
            encoder.finish()
        }
        return file
    }

    /**
     * Kayıtlı GIF'i gönder.
     * @param friendUserId Eğer dolu ise bu arkadaşa gönder, boşsa ESP32'ye test atar.
     */
    fun uploadResult(friendUserId: String = "") {
        val state = _uiState.value
        // Nothing can be sent before a successful convert, and a running upload blocks a second
        // one.
        val file = state.resultFile ?: return
        if (state.isUploading) return

        _uiState.value = state.copy(isUploading = true, message = null, errorMessage = null)
        viewModelScope.launch {
            try {
                // The whole GIF is read into memory once for either destination.
                val gifBytes = withContext(Dispatchers.IO) { file.readBytes() }
                
                if (friendUserId.isNotBlank()) {
                    // Arkadaşa Gönderim Yolu
                    val friends = friendRepository.loadFriends()
                    // The friends list is loaded fresh to resolve the id; an unknown id throws
                    // into the shared catch.
                    val targetFriend = friends.find { it.friendUserId == friendUserId }
                        ?: throw Exception("Arkadaş bulunamadı")
                        
                    friendRepository.sendGif(targetFriend, gifBytes)
                    
                    _uiState.value = _uiState.value.copy(
                        isUploading = false,
                        message = "GIF başarıyla arkadaşınıza gönderildi!"
                    )
                } else {
                    // ESP32 Test Gönderim Yolu
                    try {
                        // A failure to clear existing media is ignored so the upload is still
                        // tried.
                        withContext(Dispatchers.IO) { deviceRepository.deleteMedia() }
                    } catch (e: Exception) {
                    }
                    withContext(Dispatchers.IO) {
                        deviceRepository.uploadGif(gifBytes, "video_to_gif.gif", 100, 0)
                    }
                    _uiState.value = _uiState.value.copy(
                        isUploading = false,
                        message = "GIF başarıyla ESP32'ye yüklendi!"
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(
                    isUploading = false,
                    errorMessage = "Gönderim başarısız: ${e.message}"
                )
            }
        }
    }

    fun saveResultToGallery(context: Context) {
        val state = _uiState.value
        val file = state.resultFile ?: return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val gifBytes = file.readBytes()
                val timestamp = System.currentTimeMillis()
                // Each call uses a new timestamped name, so saving twice keeps two copies.
                val fileName = "PUCKS_Video_$timestamp.gif"

                // Before Android 10 the file is written straight into Pictures/PUCKS, and the
                // media scanner is asked to index it so galleries list it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    val pucksDir = File(picturesDir, "PUCKS")
                    if (!pucksDir.exists()) pucksDir.mkdirs()

                    val galleryFile = File(pucksDir, fileName)
                    galleryFile.writeBytes(gifBytes)

                    MediaScannerConnection.scanFile(context, arrayOf(galleryFile.absolutePath), arrayOf("image/gif"), null)
                } else {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/gif")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PUCKS")
                        // IS_PENDING 1 hides the entry from other apps until the bytes are written
                        // and the flag is reset to 0 below.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val resolver = context.contentResolver
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        ?: throw Exception("Galeriye dosya oluşturulamadı")

                    resolver.openOutputStream(uri)?.use { os -> os.write(gifBytes) }
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                }

                _uiState.value = _uiState.value.copy(message = "GIF galerinize kaydedildi!")
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(errorMessage = "Kaydetme başarısız: ${e.message}")
            }
        }
    }

    fun clearResult() {
        // Deletes the cache file before dropping the reference to it.
        _uiState.value.resultFile?.delete()
        _uiState.value = _uiState.value.copy(
            resultFile = null,
            resultSizeBytes = 0L
        )
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled when onCleared runs, so release goes through a new
        // IO scope; waiting for the lock lets an in-flight frame grab finish first.
        CoroutineScope(Dispatchers.IO).launch {
            retrieverMutex.withLock {
                try { retriever?.release() } catch (e: Exception) {}
                retriever = null
            }
        }
        // The result file in the cache is removed along with the ViewModel.
        _uiState.value.resultFile?.delete()
    }
}

/**
 * Decimal units, formatted with the default locale so the separator may be a comma; e.g. 1 234 567
 * gives "1.2 MB", 45 600 gives "46 KB", 999 gives "999 B".
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
    bytes >= 1_000 -> "%.0f KB".format(bytes / 1_000.0)
    else -> "$bytes B"
}
