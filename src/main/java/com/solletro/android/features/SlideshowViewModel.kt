/*
 * Turns picked images into 240x240 JPEG slides and replaces a device's slideshow with them through
 * DeviceRepository, reporting progress as a StateFlow of SlideshowUiState. uploadSlideshow drives
 * the whole path: each Uri is rendered by renderSlideForEsp, which calls applyExifOrientation, and
 * checked by isValidJpeg240. Only then is the device's media deleted, the slides uploaded in order
 * and the config written with the number actually sent. saveConfigOnly writes only the settings.
 * Coroutines run in viewModelScope, and bitmap decoding moves to Dispatchers.IO.
 */
package com.solletro.android.features

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no image data between calls. Each upload carries its own Uri list and transforms, and
 * results leave only through the two state flows.
 */
class SlideshowViewModel(
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    /**
     * Written from coroutines in viewModelScope. The last assignment wins, so a second upload
     * started while one is running interleaves its states with the first.
     */
    private val _uiState = MutableStateFlow<SlideshowUiState>(SlideshowUiState.Idle)
    val uiState: StateFlow<SlideshowUiState> = _uiState

    /**
     * Set only after a full upload has finished and the config is written. saveConfigOnly never
     * touches it, and failed uploads leave the previous value.
     */
    private val _savedSlideCount = MutableStateFlow(0)
    val savedSlideCount: StateFlow<Int> = _savedSlideCount

    /**
     * Only sets Idle. A running upload coroutine is not cancelled and keeps posting states
     * afterwards.
     */
    fun resetState() { _uiState.value = SlideshowUiState.Idle }

    /** Sadece config kaydet — resim yükleme yok */
    fun saveConfigOnly(
        interval: Int,
        transition: Int,
        count: Int,
        shuffle: Boolean,
        scaleUp: Boolean
    ) {
        // A non-positive count returns before any state change, so the UI gets neither
        // SavingConfig nor Error.
        if (count <= 0) return
        viewModelScope.launch {
            _uiState.value = SlideshowUiState.SavingConfig
            try {
                deviceRepository.saveSlideshowConfig(interval, transition, count, shuffle, scaleUp)
                _uiState.value = SlideshowUiState.ConfigSaved
            } catch (e: Exception) {
                _uiState.value = SlideshowUiState.Error(e.message ?: "Ayarlar kaydedilemedi")
            }
        }
    }

    /**
     * Transform keys are positions in uris. A missing key falls back to a default SlideTransform,
     * and keys beyond the list are ignored. An empty uris list leaves renderedSlides empty and
     * ends in Error without touching the device.
     */
    fun uploadSlideshow(
        context: Context,
        uris: List<Uri>,
        interval: Int,
        transition: Int,
        shuffle: Boolean,
        scaleUp: Boolean,
        transforms: Map<Int, SlideTransform> = emptyMap() // index to transform
    ) {
        viewModelScope.launch {
            // This stays while the images are rendered, then Deleting replaces it. The count is
            // reset to 0 again once deletion is done.
            _uiState.value = SlideshowUiState.Uploading(0, uris.size)
            try {
                // 0. Görselleri İşle
                val renderedSlides = mutableListOf<ByteArray>()
                // Counts rendered images that fail the size check; these go into
                // SuccessWithSkipped at the end.
                var skippedCount = 0

                uris.forEachIndexed { index, uri ->
                    val transform = transforms[index] ?: SlideTransform()
                    // A decode or encode failure here throws and aborts the whole upload with
                    // Error before anything is deleted. Only images that render but fail the
                    // 240x240 check are counted as skipped.
                    val imageBytes = renderSlideForEsp(
                        context,
                        uri,
                        scale = transform.scale,
                        rotation = transform.rotation,
                        offsetX = transform.offsetX,
                        offsetY = transform.offsetY
                    )
                    // Example: with 5 uris where one renders but fails the check, 4 slides are
                    // kept and skippedCount is 1.
                    if (isValidJpeg240(imageBytes)) {
                        renderedSlides.add(imageBytes)
                    } else {
                        skippedCount++
                    }
                }

                // Nothing has been deleted yet, so the device keeps its current slides and config.
                if (renderedSlides.isEmpty()) {
                    throw Exception("No valid slideshow images could be processed")
                }

                // 1. Tamamen Sil
                _uiState.value = SlideshowUiState.Deleting
                
                // Silmeden önceki dosya sistemi kullanımı
                val statsBefore = try { deviceRepository.getDeviceStats() } catch (_: Exception) { null }

                // From here on the old slides are gone. If an upload or the config write throws
                // later, the state becomes Error, the device keeps only the slides sent so far,
                // and savedSlideCount is unchanged.
                deviceRepository.deleteMedia()

                // Silmenin bitmesini bekle (en fazla 5 sn)
                val waitStart = System.currentTimeMillis()
                // Polls about every 600 ms. Elapsed time is checked before each delay, so the last
                // poll can land a little after 5 s. Reaching the limit is not an error; upload
                // proceeds anyway.
                while (System.currentTimeMillis() - waitStart < 5000) {
                    delay(600)
                    try {
                        val stats = deviceRepository.getDeviceStats()
                        val currentUsed = stats.fs_used
                        // 100KB altına indiğini veya belirgin şekilde azaldığını gör
                        if (currentUsed < 100_000 || (statsBefore != null && statsBefore.fs_used - currentUsed > 50_000)) {
                            // Deletion counts as done when usage drops below 100,000 or falls by
                            // more than 50,000 from the reading before deletion. The second test
                            // is skipped when that reading failed, and failed polls are ignored.
                            break
                        }
                    } catch (_: Exception) {}
                }

                // 2. Görselleri Aktar
                _uiState.value = SlideshowUiState.Uploading(0, renderedSlides.size)
                // Serves both as the slot index passed to uploadSlide (0, 1, 2…) and, after the
                // loop, as the count written to the config.
                var uploadedCount = 0

                renderedSlides.forEach { imageBytes ->
                    deviceRepository.uploadSlide(imageBytes, uploadedCount, variant = "base")
                    uploadedCount++
                    _uiState.value = SlideshowUiState.Uploading(uploadedCount, renderedSlides.size)
                }

                // 3. Config Dosyasını Yaz
                deviceRepository.saveSlideshowConfig(
                    interval = interval,
                    transition = transition,
                    count = uploadedCount,
                    shuffle = shuffle,
                    scaleUp = scaleUp
                )

                // Equals renderedSlides.size here, because any failed uploadSlide throws before
                // this line.
                _savedSlideCount.value = uploadedCount
                _uiState.value = if (skippedCount > 0) {
                    SlideshowUiState.SuccessWithSkipped(skippedCount)
                } else {
                    SlideshowUiState.Success
                }
            } catch (e: Exception) {
                // Every failure, including decode errors, the no-valid-images case and repository
                // errors, ends here as a single Error message.
                _uiState.value = SlideshowUiState.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Always draws onto a 240x240 black canvas. The image is fitted inside, not cropped, before
     * the user's scale, rotation and offset are applied. The Uri is opened three times: once for
     * bounds, once to decode and once for EXIF.
     */
    suspend fun renderSlideForEsp(
        context: Context,
        uri: Uri,
        scale: Float,
        rotation: Float,
        offsetX: Float,
        offsetY: Float
    ): ByteArray = withContext(Dispatchers.IO) {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        // A size that is not positive means the header could not be read, so the method throws
        // before any pixel decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw IllegalArgumentException("Image could not be decoded")
        }

        var sampleSize = 1
        val maxDecodeDimension = 1440
        // Doubles the sample size until both sides fit within 1440. Example: 4000x3000 goes 1 → 2
        // (2000x1500, still too wide) → 4, decoding at about 1000x750.
        while (options.outWidth / sampleSize > maxDecodeDimension || options.outHeight / sampleSize > maxDecodeDimension) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val source = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOptions)
        } ?: throw IllegalStateException("Image could not be decoded")

        // Runs before any size math, so a rotated photo is fitted by its upright width and height.
        val correctedSource = applyExifOrientation(context, uri, source)
        val output = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(AndroidColor.BLACK)

        // Taking the smaller ratio fits the whole image. Example: 1000x750 gives min(0.24, 0.32) =
        // 0.24, so 240x180 with 30-pixel black bars above and below.
        val baseScale = minOf(
            240f / correctedSource.width,
            240f / correctedSource.height
        )
        // Only the user factor is clamped to 0.5–5. Rotation and offsets are not limited, so an
        // image can be moved fully off the canvas, leaving only black.
        val finalScale = baseScale * scale.coerceIn(0.5f, 5.0f)

        val matrix = Matrix()

        // Apply transformations in order:
        // 1. Center the bitmap at origin (0, 0)
        matrix.postTranslate(-correctedSource.width / 2f, -correctedSource.height / 2f)

        // 2. Scale the bitmap
        matrix.postScale(finalScale, finalScale)

        // 3. Rotate around origin
        matrix.postRotate(rotation)

        // 4. Translate to final position (center of canvas + user offset)
        val centerX = 240 / 2f
        val centerY = 240 / 2f
        // Each post step applies after the earlier ones, so offsets are output pixels and are not
        // scaled or rotated.
        matrix.postTranslate(centerX + offsetX, centerY + offsetY)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(correctedSource, matrix, paint)
        // The source is freed right after drawing; only the output bitmap is still needed for
        // encoding.
        correctedSource.recycle()

        val outputStream = ByteArrayOutputStream()
        // Quality 94. When compress returns false the method throws, and uploadSlideshow turns
        // that into Error.
        val encoded = output.compress(Bitmap.CompressFormat.JPEG, 94, outputStream)
        if (!encoded) {
            throw IllegalStateException("Slide JPEG encoding failed")
        }
        output.recycle()
        return@withContext outputStream.toByteArray()
    }

    /**
     * Reads the EXIF tag from a fresh stream. Any read failure or missing tag counts as normal
     * orientation, and the bitmap is returned unchanged.
     */
    private fun applyExifOrientation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose is built as a 90° turn followed by a horizontal mirror. Transverse below
            // does the same with 270°.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }

        // The input is recycled only when a new bitmap was made. If createBitmap throws, the
        // untouched input is returned, so the caller always gets a usable bitmap.
        return runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also { transformed ->
                if (transformed != bitmap) bitmap.recycle()
            }
        }.getOrDefault(bitmap)
    }

    /**
     * Unlike renderSlideForEsp, it fills and crops the target square and returns null instead of
     * throwing on any failure. User offsets here are in decoded-source pixels, applied before the
     * downscale.
     */
    private suspend fun processImageSafe(
        context: Context,
        uri: Uri,
        targetMaxSize: Int,
        jpegQuality: Int,
        transform: SlideTransform? = null
    ): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                // Önce bounds al
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, options)
                }
                
                // OOM KORUMASI: Resmi orijinal çözünürlükte yükleme!
                val MAX_LOAD_SIZE = 1000
                var inSampleSize = 1
                val srcW = options.outWidth
                val srcH = options.outHeight
                
                // If the bounds read fails, both sizes are 0 and the sample size stays 1, so the
                // later decode runs at full size or returns null.
                if (srcW > 0 && srcH > 0) {
                    while (srcW / inSampleSize > MAX_LOAD_SIZE || srcH / inSampleSize > MAX_LOAD_SIZE) {
                        inSampleSize *= 2
                    }
                }
                
                val decodeOptions = BitmapFactory.Options().apply {
                    this.inSampleSize = inSampleSize
                }

                // Şimdi downsize'lı resmi yükle
                var originalBitmap = context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, decodeOptions)
                } ?: return@withContext null

                // 1. Adım: Kullanıcının ayarladığı dönüşümü uygula
                if (transform != null && (transform.scale != 1f || transform.rotation != 0f || transform.offsetX != 0f || transform.offsetY != 0f)) {
                    // Runs only when a transform is given and differs from the identity. Content
                    // moved past the source-sized canvas is clipped before scaling.
                    val sw = originalBitmap.width
                    val sh = originalBitmap.height
                    val userBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(userBitmap)
                    canvas.drawColor(AndroidColor.BLACK)
                    
                    val finalScale = transform.scale
                    val m = Matrix()
                    // Önce ortala, Scale et, Rotate et, Sonra Kullanıcının (Kaydırdtığı) Offset'e binerek Kaydır!
                    m.postTranslate(-sw / 2f, -sh / 2f)
                    m.postScale(finalScale, finalScale)
                    m.postRotate(transform.rotation)
                    m.postTranslate((sw / 2f) + transform.offsetX, (sh / 2f) + transform.offsetY)
                    canvas.drawBitmap(originalBitmap, m, null)
                    originalBitmap.recycle()
                    originalBitmap = userBitmap
                }

                // 2. Adım: Hedef boyuta ölçekle
                // Center crop: en boy oranını koruyarak hedefi tamamen doldur
                val ratioX = targetMaxSize.toFloat() / originalBitmap.width
                val ratioY = targetMaxSize.toFloat() / originalBitmap.height
                // Taking the larger ratio fills the square. Example: 1000x750 with target 240
                // gives max(0.24, 0.32) = 0.32, so 320x240.
                val ratio = maxOf(ratioX, ratioY)

                var newWidth = (originalBitmap.width * ratio).toInt()
                var newHeight = (originalBitmap.height * ratio).toInt()

                // Küçültme veya Büyütme (Scale)
                if (newWidth <= 0) newWidth = 1
                if (newHeight <= 0) newHeight = 1
                
                val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
                if (scaledBitmap != originalBitmap) {
                    originalBitmap.recycle()
                }

                // 3. Adım: Hedef boyutta siyah tuval yarat ve görseli ortala
                val finalBitmap = Bitmap.createBitmap(targetMaxSize, targetMaxSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(finalBitmap)
                canvas.drawColor(AndroidColor.BLACK)

                // Center Paster
                val left = (targetMaxSize - newWidth) / 2f
                // For 320x240 in a 240 square, left is -40, so 40 pixels are cropped from each
                // side.
                val top = (targetMaxSize - newHeight) / 2f
                
                canvas.drawBitmap(scaledBitmap, left, top, null)
                
                scaledBitmap.recycle()

                // 4. Adım: Byte Array olarak geri döndür
                val outputStream = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream)
                finalBitmap.recycle()
                outputStream.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
                // Catches only Exception. The stack trace is printed and the caller sees null with
                // no message.
                null
            }
        }
    }

    /**
     * Decodes the whole JPEG rather than only bounds. It returns false when the bytes don't decode
     * or the size is not exactly 240x240.
     */
    private fun isValidJpeg240(bytes: ByteArray): Boolean {
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
        val valid = decoded.width == 240 && decoded.height == 240
        decoded.recycle()
        return valid
    }
}
