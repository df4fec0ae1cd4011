/*
 * Holds the editor state for composing a 240×240 animated GIF from clock elements and turns that
 * state into GIF bytes to save or pass on for upload. UI gestures and buttons call the mutators,
 * and each one replaces the whole GifStudioState in _uiState with a copy. Drag and pinch fractions
 * are carried between calls in the frac fields until they add up to whole pixels or size steps.
 * The save path snapshots the state, renders frames with createGifBytes and drawElement on the
 * Default dispatcher, then writes the bytes through MediaStore or a public Pictures folder. A
 * separate path copies an existing GIF from a content URI into the cache, checks its signature and
 * size, and records it as the prepared GIF that uploadPreparedGif hands on.
 */
package com.solletro.android.features.gifstudio

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solletro.android.friends.FriendRepository
import com.solletro.android.upload.GifEncoder
import com.solletro.shared.data.model.CustomClockAlign
import com.solletro.shared.data.model.CustomClockElement
import com.solletro.shared.data.model.CustomClockElementType
import com.solletro.shared.domain.repository.DeviceRepository

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Elements are drawn in list order, so a higher index paints over a lower one.
 * selectedElementIndex points into that list and is the target of every update, move and remove
 * call.
 */
class GifStudioViewModel(
    internal val deviceRepository: DeviceRepository,
    internal val friendRepository: FriendRepository
) : ViewModel() {

    /**
     * Only this class and same-module code write the mutable flow, while the UI observes uiState.
     * Each change builds a new GifStudioState with copy and assigns it, so collectors see one
     * whole snapshot per assignment.
     */
    internal val _uiState = MutableStateFlow(GifStudioState())
    val uiState: StateFlow<GifStudioState> = _uiState.asStateFlow()

    // ── Kümülatif frac biriktirici — eklem giderilir ──
    private var fracX    = 0f
    private var fracY    = 0f
    private var fracW    = 0f
    private var fracH    = 0f
    private var fracSize = 0f

    /**
     * New elements start at (120,120), the canvas midpoint, as 50×50 or as a 100×5 line. They
     * become selected at the end of the list, so they draw on top. The fraction reset stops a half
     * pixel left over from the previously selected element from shifting the new one.
     */
    fun addElement(type: CustomClockElementType, format: String = "") {
        val defaultColor = "#FFFFFF"
        val defaultText  = if (type == CustomClockElementType.TEXT) "Metin" else ""

        val newElement = CustomClockElement(
            type    = type,
            x       = 120,
            y       = 120,
            width   = when (type) {
                CustomClockElementType.SHAPE_LINE -> 100
                else -> 50
            },
            height  = when (type) {
                CustomClockElementType.SHAPE_LINE -> 5
                else -> 50
            },
            font    = 2,
            size    = 2,
            color   = defaultColor,
            opacity = 100,
            text    = defaultText,
            format  = format,
            align   = CustomClockAlign.CENTER
        )

        val currentElements = _uiState.value.elements.toMutableList()
        currentElements.add(GifStudioElement(base = newElement))

        fracX = 0f; fracY = 0f; fracSize = 0f; fracW = 0f; fracH = 0f
        _uiState.value = _uiState.value.copy(
            elements          = currentElements,
            selectedElementIndex = currentElements.size - 1
        )
    }

    /**
     * Passing null deselects. The index is not range-checked here; the update methods ignore an
     * index outside the list.
     */
    fun selectElement(index: Int?) {
        fracX = 0f; fracY = 0f; fracSize = 0f; fracW = 0f; fracH = 0f
        _uiState.value = _uiState.value.copy(selectedElementIndex = index)
    }

    /**
     * Applies update to the selected element's base and writes back a new list. With no selection,
     * or an index past the end, it does nothing. transformSelectedElement and
     * centerSelectedElement both route through here.
     */
    fun updateSelectedElementBase(update: (CustomClockElement) -> CustomClockElement) {
        val idx = _uiState.value.selectedElementIndex ?: return
        val currentElements = _uiState.value.elements.toMutableList()
        if (idx >= 0 && idx < currentElements.size) {
            val stElement = currentElements[idx]
            currentElements[idx] = stElement.copy(base = update(stElement.base))
            _uiState.value = _uiState.value.copy(elements = currentElements)
        }
    }

    fun updateSelectedElementAnim(animType: GifAnimationType) {
        val idx = _uiState.value.selectedElementIndex ?: return
        val currentElements = _uiState.value.elements.toMutableList()
        if (idx >= 0 && idx < currentElements.size) {
            currentElements[idx] = currentElements[idx].copy(animationType = animType)
            _uiState.value = _uiState.value.copy(elements = currentElements)
        }
    }

    /**
     * Selection is cleared after removal because the old index could now point at a different
     * element or past the end.
     */
    fun removeSelectedElement() {
        val idx = _uiState.value.selectedElementIndex ?: return
        val currentElements = _uiState.value.elements.toMutableList()
        if (idx >= 0 && idx < currentElements.size) {
            currentElements.removeAt(idx)
            _uiState.value = _uiState.value.copy(
                elements          = currentElements,
                selectedElementIndex = null
            )
        }
    }

    /**
     * Up means one step later in the list, which draws one layer higher. At the last index nothing
     * changes, and the selection follows the moved element.
     */
    fun moveElementUp() {
        val idx = _uiState.value.selectedElementIndex ?: return
        if (idx < _uiState.value.elements.size - 1) {
            val currentElements = _uiState.value.elements.toMutableList()
            val el = currentElements.removeAt(idx)
            currentElements.add(idx + 1, el)
            _uiState.value = _uiState.value.copy(
                elements          = currentElements,
                selectedElementIndex = idx + 1
            )
        }
    }

    /**
     * Moves one step toward index 0, which is one layer lower, and stops at 0. The selection
     * follows the element.
     */
    fun moveElementDown() {
        val idx = _uiState.value.selectedElementIndex ?: return
        if (idx > 0) {
            val currentElements = _uiState.value.elements.toMutableList()
            val el = currentElements.removeAt(idx)
            currentElements.add(idx - 1, el)
            _uiState.value = _uiState.value.copy(
                elements          = currentElements,
                selectedElementIndex = idx - 1
            )
        }
    }

    /**
     * Gesture deltas arrive as fractional pixels, but element fields are Ints. The fractions are
     * summed in the frac fields and only the whole part is applied. For example, two drags of dx
     * 0.6 give fracX 0.6 with no move, then 1.2, which moves x by 1 and keeps 0.2.
     */
    fun transformSelectedElement(dx: Float, dy: Float, zoom: Float) {
        updateSelectedElementBase { el ->
            fracX += dx
            fracY += dy
            // toInt truncates toward zero, so negative drags behave the same way: -1.2 moves by -1
            // and keeps -0.2.
            val wholeDx = fracX.toInt()
            val wholeDy = fracY.toInt()
            fracX -= wholeDx
            fracY -= wholeDy

            // Position is clamped to the 0..240 canvas. Movement past an edge is dropped, because
            // its fraction was already consumed above.
            val newX  = (el.x + wholeDx).coerceIn(0, 240)
            val newY  = (el.y + wholeDy).coerceIn(0, 240)
            val isTextLike = el.type == CustomClockElementType.TEXT ||
                             el.type == CustomClockElementType.TIME ||
                             el.type == CustomClockElementType.DATE

            // A zoom of exactly 1 is a pure drag and leaves size and the size fractions untouched.
            if (zoom != 1.0f) {
                if (isTextLike) {
                    // Text-like elements scale by their integer size step. With size 2 and zoom
                    // 1.2 the delta is 0.4, so three such events add up to 1.2, raise size to 3
                    // and keep 0.2. The delta is taken from the current size, so repeated zooms
                    // compound. Size stays within 1..10.
                    fracSize += (el.size * zoom - el.size)
                    val wholeSize = fracSize.toInt()
                    fracSize -= wholeSize
                    el.copy(
                        x     = newX,
                        y     = newY,
                        size  = (el.size + wholeSize).coerceIn(1, 10)
                    )
                } else {
                    // Shapes scale by width and height rather than size. With width 50 and zoom
                    // 1.05 the delta is 2.5, so width grows by 2 and 0.5 is carried into the next
                    // event. Both sides are then clamped to 10..240, except a line's height
                    // (its stroke width), which may go down to 1.
                    fracW += (el.width  * zoom - el.width)
                    fracH += (el.height * zoom - el.height)
                    val wholeW = fracW.toInt()
                    val wholeH = fracH.toInt()
                    fracW -= wholeW
                    fracH -= wholeH
                    el.copy(
                        x      = newX,
                        y      = newY,
                        width  = (el.width  + wholeW).coerceIn(10, 240),
                        height = (el.height + wholeH).coerceIn(if (el.type == CustomClockElementType.SHAPE_LINE) 1 else 10, 240)
                    )
                }
            } else {
                el.copy(x = newX, y = newY)
            }
        }
    }

    /**
     * Moves the element so its visual centre lands on the canvas midpoint (see CenterSelectedElement).
     */
    fun centerSelectedElement() {
        updateSelectedElementBase(CenterSelectedElement)
    }

    /**
     * The colour string is stored as given. createGifBytes parses it and uses black if it cannot.
     */
    fun updateBgColor(color: String) {
        _uiState.value = _uiState.value.copy(bgColor = color)
    }

    fun updateBgAnimationType(type: GifBgAnimationType) {
        _uiState.value = _uiState.value.copy(bgAnimationType = type)
    }

    /**
     * createGifBytes only uses this when the background or any element animates; otherwise it
     * renders one frame.
     */
    fun updateFrameCount(count: Int) {
        _uiState.value = _uiState.value.copy(frameCount = count)
    }

    /**
     * Passed to the encoder's setDelay once per render, so all frames share this delay.
     */
    fun updateDelayMs(delay: Int) {
        _uiState.value = _uiState.value.copy(delayMs = delay)
    }

    /**
     * Each clear method resets one message so the UI can show it once, and touches no other field.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    fun clearSuccess() {
        _uiState.value = _uiState.value.copy(successMessage = null)
    }

    fun clearSaveMessage() {
        _uiState.value = _uiState.value.copy(saveMessage = null)
    }

    fun clearLoadMessage() {
        _uiState.value = _uiState.value.copy(loadMessage = null)
    }

    /**
     * Prepares a user-selected GIF for manual upload by copying its bytes into the app cache
     * without re-encoding.
     */
    fun prepareGifForManualUpload(
        context: Context,
        uri: Uri,
        name: String? = null,
        sizeBytes: Long? = null,
        source: String = "Galeri"
    ) {
        // Ignored while a generation or upload is running. All work, including the stream copy,
        // runs on the IO dispatcher, and every state change inside hops to Main.
        if (_uiState.value.isGenerating || _uiState.value.isLoading) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val originalName = (name ?: "selected.gif").trim().ifBlank { "selected.gif" }
                    // A fixed cache path means each new selection replaces the previous one. The
                    // old file is deleted first so no stale copy remains if this copy fails
                    // partway.
                    val cacheFile = File(context.cacheDir, "studio_uploads/selected.gif")
                    cacheFile.parentFile?.mkdirs()
                    if (cacheFile.exists()) cacheFile.delete()

                    // copyTo returns the number of bytes written. A null stream from the resolver
                    // ends the job with a message; return@withContext leaves the IO block, which
                    // also ends the coroutine.
                    val copiedBytes = context.contentResolver.openInputStream(uri)?.use { input ->
                        cacheFile.outputStream().use { output -> input.copyTo(output) }
                    } ?: run {
                        withContext(Dispatchers.Main) {
                            _uiState.value = _uiState.value.copy(loadMessage = "GIF cihazdan okunamadı.")
                        }
                        return@withContext
                    }

                    // Both the copy count and the file length must be positive, so an empty source
                    // is rejected before its header is read.
                    if (copiedBytes <= 0L || cacheFile.length() <= 0L) {
                        withContext(Dispatchers.Main) {
                            _uiState.value = _uiState.value.copy(
                                loadMessage = "GIF boyutu doğrulanamadı. Dosyayı Galeriye kaydedip tekrar seç."
                            )
                        }
                        return@withContext
                    }

                    // The first six bytes are read as Latin-1 text and must match one of the two
                    // standard GIF signatures. A read failure yields an empty header, which fails
                    // the check and deletes the file.
                    val header = try {
                        cacheFile.inputStream().use { input ->
                            ByteArray(6).also { bytes -> input.read(bytes) }
                        }.toString(Charsets.ISO_8859_1)
                    } catch (e: Exception) {
                        ""
                    }
                    if (!(header == "GIF87a" || header == "GIF89a")) {
                        cacheFile.delete()
                        withContext(Dispatchers.Main) {
                            _uiState.value = _uiState.value.copy(loadMessage = "Seçilen dosya GIF değil.")
                        }
                        return@withContext
                    }

                    // When the caller knows the source size, the copy must match it byte for byte;
                    // null or 0 skips this check. A mismatch deletes the copy so it is not
                    // prepared.
                    val reportedSize = sizeBytes ?: 0L
                    if (reportedSize > 0L && copiedBytes != reportedSize) {
                        cacheFile.delete()
                        withContext(Dispatchers.Main) {
                            _uiState.value = _uiState.value.copy(
                                loadMessage = "GIF boyut kontrolü başarısız. Optimizasyon renkleri bozduğu için yükleme durduruldu; $originalName orijinal haliyle korunur."
                            )
                        }
                        return@withContext
                    }

                    // Integer division rounds down, so 150000 bytes shows as 146 KB. The reported
                    // size is preferred when known, and the label says whether the copy was
                    // checked against it.
                    val sizeLabel = "${(if (reportedSize > 0L) reportedSize else copiedBytes) / 1024} KB"
                    val verificationText = if (reportedSize > 0L) "doğrulandı" else "kopyalandı/doğrulandı"
                    withContext(Dispatchers.Main) {
                        // Success also clears the busy flags and earlier error and success
                        // messages. It stores a file URI to the cached copy plus its name, size
                        // and source for uploadPreparedGif.
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            isGenerating = false,
                            errorMessage = null,
                            successMessage = null,
                            loadMessage = "$source GIF seçildi: $originalName • $sizeLabel • $verificationText",
                            preparedGifUri = Uri.fromFile(cacheFile),
                            preparedGifName = originalName,
                            preparedGifSizeBytes = copiedBytes,
                            preparedGifSource = source
                        )
                    }
                } catch (e: Exception) {
                    // Any other failure, such as an IO error during the copy, is reported through
                    // loadMessage with the exception text.
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        _uiState.value = _uiState.value.copy(
                            loadMessage = "GIF seçildi ama kopyalanamadı: ${e.message ?: ""}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Clears only the prepared fields. The cached file stays on disk until the next selection
     * deletes and rewrites it.
     */
    fun clearPreparedGif() {
        _uiState.value = _uiState.value.copy(
            preparedGifSizeBytes = null,
            preparedGifName = null,
            preparedGifSource = null,
            preparedGifUri = null
        )
    }

    /**
     * Scale multiplies by the pinch factor and is clamped to 0.25..8; for example, 4 × 2.5 gives
     * 10, which is stored as 8. Pan accumulates without bounds. createGifBytes applies the result
     * to all elements.
     */
    fun updateViewport(dx: Float, dy: Float, scaleFactor: Float) {
        _uiState.value = _uiState.value.copy(
            viewportScale = (_uiState.value.viewportScale * scaleFactor).coerceIn(0.25f, 8.0f),
            viewportPanX  = _uiState.value.viewportPanX + dx,
            viewportPanY  = _uiState.value.viewportPanY + dy
        )
    }

    fun resetViewport() {
        _uiState.value = _uiState.value.copy(
            viewportScale = 1.0f,
            viewportPanX  = 0f,
            viewportPanY  = 0f
        )
    }

    /**
     * The state is snapshotted before the busy flag is set, so edits made while encoding do not
     * change the output. Encoding runs on Default as CPU work and the write runs on IO. The state
     * updates after those blocks run back on viewModelScope's main dispatcher.
     */
    fun saveGifToGallery(context: Context) {
        if (_uiState.value.isGenerating || _uiState.value.isSaving) return
        val currentState = _uiState.value
        _uiState.value = _uiState.value.copy(
            isSaving                 = true,
            saveMessage              = null
        )

        viewModelScope.launch {
            try {
                val gifBytes = withContext(Dispatchers.Default) {
                    createGifBytes(
                        elements         = currentState.elements,
                        bgColor          = currentState.bgColor,
                        bgAnimType       = currentState.bgAnimationType,
                        frameCount       = currentState.frameCount,
                        delayMs          = currentState.delayMs,
                        viewportScale    = currentState.viewportScale,
                        viewportPanX     = currentState.viewportPanX,
                        viewportPanY     = currentState.viewportPanY
                    )
                }

                withContext(Dispatchers.IO) {
                    saveGifBytesToGallery(context, gifBytes)
                }

                _uiState.value = _uiState.value.copy(
                    isSaving           = false,
                    saveMessage        = "GIF galerinize kaydedildi!"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(
                    isSaving           = false,
                    saveMessage        = "Kaydetme başarısız: ${e.message}"
                )
            }
        }
    }

    /**
     * The name carries the current time in milliseconds, so repeated saves produce distinct files.
     */
    internal fun saveGifBytesToGallery(context: Context, gifBytes: ByteArray) {
        val fileName = "PUCKS_Studio_${System.currentTimeMillis()}.gif"

        // From Android 10 the file goes through MediaStore into a subfolder of Pictures.
        // IS_PENDING 1 keeps it hidden from other apps while the bytes are written, and resetting
        // it to 0 publishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/gif")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PUCKS")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val resolver = context.contentResolver
            // A null insert result becomes an exception, which saveGifToGallery shows as the
            // failure message.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw Exception("Galeriye dosya oluşturulamadı")

            resolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(gifBytes)
            }

            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        } else {
            // Before Android 10 the bytes are written directly into a public Pictures subfolder.
            // scanFile then asks the media scanner to index the new file so galleries list it.
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val solleTroDir   = File(picturesDir, "PUCKS")
            if (!solleTroDir.exists()) solleTroDir.mkdirs()
            val file = File(solleTroDir, fileName)
            file.writeBytes(gifBytes)
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                arrayOf("image/gif"),
                null
            )
        }
    }

    /**
     * Uploads the chosen existing GIF directly.
     */
    fun uploadPreparedGif(context: Context, friendUserId: String = "") {
        // Does nothing without a prepared GIF or while busy. isLoading is raised and messages are
        // cleared before the coroutine starts, so a second tap is rejected by this guard.
        if (_uiState.value.isGenerating || _uiState.value.isLoading) return
        val preparedUri = _uiState.value.preparedGifUri ?: return
        val preparedName = _uiState.value.preparedGifName ?: "selected.gif"

        _uiState.value = _uiState.value.copy(
            isLoading           = true,
            errorMessage        = null,
            successMessage      = null,
            loadMessage         = null
        )

        viewModelScope.launch {
            // Hands the values read above to the four-argument overload, so clearing the prepared
            // GIF meanwhile does not change this call's arguments.
            uploadPreparedGif(friendUserId, context, preparedUri, preparedName)
        }
    }

    /**
     * Only isGenerating blocks a second run. The two-argument overload receives the snapshot taken
     * before the flag was set.
     */
    fun generateAndUploadGif(context: Context, friendUserId: String = "") {
        if (_uiState.value.isGenerating) return
        val currentState = _uiState.value
        
        _uiState.value = _uiState.value.copy(
            isGenerating        = true,
            generationProgress  = "GIF Hazırlanıyor...",
            errorMessage        = null,
            successMessage      = null
        )

        viewModelScope.launch {
            generateAndUploadGif(friendUserId, currentState)
        }
    }

    // ──────────────────────────────────────────────────────────
    //  GIF ENKODLAMA
    // ──────────────────────────────────────────────────────────

    internal fun createGifBytes(
        elements: List<GifStudioElement>,
        bgColor: String,
        bgAnimType: GifBgAnimationType,
        frameCount: Int,
        delayMs: Int,
        viewportScale: Float = 1.0f,
        viewportPanX: Float  = 0f,
        viewportPanY: Float  = 0f
    ): ByteArray {
        // Each call uses its own encoder and in-memory stream, so no encoder state carries over
        // between renders. The 240×240 size matches the bitmaps below and the coordinate clamps
        // used while editing.
        val outputStream = ByteArrayOutputStream()
        val gifEncoder   = GifEncoder()

        gifEncoder.setSample(1)
        gifEncoder.start(outputStream)
        gifEncoder.setRepeat(0)
        gifEncoder.setSize(240, 240)
        gifEncoder.setDelay(delayMs)

        // An unparsable background colour becomes black. Its HSV form is the base for the rainbow
        // and pulse effects.
        val parsedBgColor = parseColorSafe(bgColor)
        val bgHsv = FloatArray(3)
        Color.colorToHSV(parsedBgColor, bgHsv)

        val hasDynamicElements = elements.any { it.animationType != GifAnimationType.STATIC }
        // When neither the background nor any element animates, every frame would be identical, so
        // only one is encoded whatever frameCount is.
        val totalFrames = if (bgAnimType == GifBgAnimationType.STATIC && !hasDynamicElements) 1 else frameCount

        for (i in 0 until totalFrames) {
            val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // progress runs from 0 up to, but not including, 1; with 10 frames, frame 5 gives 0.5.
            // The last frame stops one step short of where the first begins, so the cycle joins
            // without a duplicate frame.
            val progress = if (totalFrames > 1) i.toFloat() / totalFrames.toFloat() else 0f

            val frameBgColor = when (bgAnimType) {
                GifBgAnimationType.STATIC  -> parsedBgColor
                GifBgAnimationType.RAINBOW -> {
                    // Rainbow rotates the hue once over the animation at full saturation and
                    // value, ignoring the base colour's own saturation and brightness. A base hue
                    // of 30 at progress 0.5 gives 210.
                    val hueShifted = (bgHsv[0] + progress * 360f) % 360f
                    Color.HSVToColor(floatArrayOf(hueShifted, 1.0f, 1.0f))
                }
                // Even frames use the base colour and odd frames use black.
                GifBgAnimationType.BLINK   -> if (i % 2 == 0) parsedBgColor else Color.BLACK
                GifBgAnimationType.PULSE   -> {
                    // Taking sin over 0..π makes brightness rise and fall once. The factor is 0.5
                    // at frame 0 and 1 at progress 0.5, scaling the base colour's value between
                    // half and full.
                    val sine   = sin(progress * Math.PI).toFloat()
                    val factor = 0.5f + 0.5f * Math.abs(sine)
                    Color.HSVToColor(floatArrayOf(bgHsv[0], bgHsv[1], bgHsv[2] * factor))
                }
            }

            val bgPaint = Paint().apply {
                color = frameBgColor
                style = Paint.Style.FILL
            }
            canvas.drawRect(0f, 0f, 240f, 240f, bgPaint)

            canvas.save()
            val centerX = 120f
            val centerY = 120f
            // Translating by centre × (1 − scale) plus pan, then scaling, zooms around the canvas
            // centre. With scale 2 the translation is −120, so the point 120 maps to −120 + 240 =
            // 120 and stays fixed.
            canvas.translate(centerX * (1f - viewportScale) + viewportPanX, centerY * (1f - viewportScale) + viewportPanY)
            canvas.scale(viewportScale, viewportScale)

            for (stElement in elements) {
                val offsetX = when (stElement.animationType) {
                    // Scrolling elements slide 480 px in total. Left starts one canvas width to
                    // the right (+240) and moves toward −240, and right does the opposite. At
                    // progress 0.5 the offset is 0, so the element sits at its own position.
                    GifAnimationType.SCROLL_LEFT  ->  240f - progress * 480f
                    GifAnimationType.SCROLL_RIGHT -> -240f + progress * 480f
                    else                            ->  0f
                }
                val offsetY = 0f

                val show = when (stElement.animationType) {
                    // Element blink uses the same parity as background blink, so blinking elements
                    // show on the frames where a blinking background has its base colour.
                    GifAnimationType.BLINK -> i % 2 == 0
                    else                   -> true
                }

                if (show) drawElement(canvas, stElement.base, offsetX, offsetY)
            }
            canvas.restore()

            gifEncoder.addFrame(bitmap)
            // The bitmap is recycled right after addFrame, so addFrame must have read its pixels
            // before it returns.
            bitmap.recycle()
        }

        gifEncoder.finish()

        val finalGifBytes = outputStream.toByteArray()
        // Output of 10 bytes or fewer cannot hold a GIF header plus frame data. It is treated as a
        // failed encode and thrown to the caller.
        if (finalGifBytes.size <= 10) {
            throw Exception("Encoded GIF size makes no sense.")
        }

        return finalGifBytes
    }

    /**
     * Shapes and text share one colour: el.color with alpha taken from opacity 0..100 times 2.55,
     * so 50 gives 127. A colour that fails to parse keeps that alpha but becomes white. The (x, y)
     * anchor is the top-left for rectangles, the start point for lines, a point near the centre
     * for the other shapes, and the aligned baseline point for text.
     */
    private fun drawElement(canvas: Canvas, el: CustomClockElement, offsetX: Float, offsetY: Float) {
        val pxX = el.x.toFloat() + offsetX
        val pxY = el.y.toFloat() + offsetY

        val fallbackOpacityColor = Color.argb(255, 255, 255, 255)
        val baseColorOpacity = try {
            val baseColor = Color.parseColor(el.color)
            val alpha = (el.opacity * 2.55).toInt()
            Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
        } catch (e: Exception) {
            val alpha = (el.opacity * 2.55).toInt()
            Color.argb(alpha, 255, 255, 255)
        }

        if (el.type == CustomClockElementType.SHAPE_RECT) {
            val paint = Paint().apply { color = baseColorOpacity }
            // HOLLOW switches to a 2 px outline; any other format fills.
            if (el.format == "HOLLOW") { paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f }
            canvas.drawRect(pxX, pxY, pxX + el.width, pxY + el.height, paint)

        } else if (el.type == CustomClockElementType.SHAPE_CIRCLE) {
            val paint = Paint().apply { color = baseColorOpacity }
            if (el.format == "HOLLOW") { paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f }
            // Width is used as the radius, so a 50-wide circle is 100 px across. Height is
            // ignored.
            canvas.drawCircle(pxX, pxY, el.width.toFloat(), paint)

        } else if (el.type == CustomClockElementType.SHAPE_LINE) {
            // Lines are horizontal: width is the length and height is the stroke width, which is
            // why zooming lets a line's height go down to 1. DASHED draws 15 px on and 15 px off.
            val paint = Paint().apply { color = baseColorOpacity; strokeWidth = el.height.toFloat() }
            if (el.format == "DASHED") paint.pathEffect = DashPathEffect(floatArrayOf(15f, 15f), 0f)
            canvas.drawLine(pxX, pxY, pxX + el.width, pxY, paint)

        } else if (el.type == CustomClockElementType.SHAPE_TRIANGLE) {
            val paint = Paint().apply {
                color       = baseColorOpacity
                isAntiAlias = true
                style       = if (el.format == "HOLLOW") Paint.Style.STROKE else Paint.Style.FILL
                if (el.format == "HOLLOW") strokeWidth = 2f
            }
            val path = Path().apply {
                // The triangle spans width on each side of x and height above and below y, so its
                // box is twice width by twice height.
                moveTo(pxX, pxY - el.height)
                lineTo(pxX - el.width, pxY + el.height)
                lineTo(pxX + el.width, pxY + el.height)
                close()
            }
            canvas.drawPath(path, paint)

        } else if (el.type == CustomClockElementType.SHAPE_STAR) {
            val paint = Paint().apply {
                color       = baseColorOpacity
                isAntiAlias = true
                style       = if (el.format == "HOLLOW") Paint.Style.STROKE else Paint.Style.FILL
                if (el.format == "HOLLOW") strokeWidth = 2f
            }
            // Ten vertices alternate between the outer radius (width) and an inner radius of 40 %,
            // set 36° apart. They start at −90° so the first point is straight up.
            val outer = el.width.toFloat()
            val inner = outer * 0.4f
            val path  = Path()
            for (sIdx in 0 until 10) {
                val r     = if (sIdx % 2 == 0) outer else inner
                val angle = Math.toRadians((sIdx * 36 - 90).toDouble())
                val sx    = pxX + r * cos(angle).toFloat()
                val sy    = pxY + r * sin(angle).toFloat()
                if (sIdx == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
            }
            path.close()
            canvas.drawPath(path, paint)

        } else if (el.type == CustomClockElementType.SHAPE_HEART) {
            val paint = Paint().apply {
                color       = baseColorOpacity
                isAntiAlias = true
                style       = if (el.format == "HOLLOW") Paint.Style.STROKE else Paint.Style.FILL
                if (el.format == "HOLLOW") strokeWidth = 2f
            }
            // Two mirrored cubic curves run from the bottom tip at y + 0.3r up to the notch at y −
            // 0.6r, with control points 1.5r out to each side. Height is ignored.
            val r    = el.width.toFloat()
            val path = Path().apply {
                moveTo(pxX,          pxY + r * 0.3f)
                cubicTo(pxX - r * 1.5f, pxY - r * 0.5f, pxX - r * 0.5f, pxY - r * 1.3f, pxX, pxY - r * 0.6f)
                cubicTo(pxX + r * 0.5f, pxY - r * 1.3f, pxX + r * 1.5f, pxY - r * 0.5f, pxX, pxY + r * 0.3f)
                close()
            }
            canvas.drawPath(path, paint)

        } else if (el.type == CustomClockElementType.SHAPE_DIAMOND) {
            val paint = Paint().apply {
                color       = baseColorOpacity
                isAntiAlias = true
                style       = if (el.format == "HOLLOW") Paint.Style.STROKE else Paint.Style.FILL
                if (el.format == "HOLLOW") strokeWidth = 2f
            }
            // width is the distance from the centre to each vertex, and height is ignored.
            val r    = el.width.toFloat()
            val path = Path().apply {
                moveTo(pxX,     pxY - r)
                lineTo(pxX + r, pxY)
                lineTo(pxX,     pxY + r)
                lineTo(pxX - r, pxY)
                close()
            }
            canvas.drawPath(path, paint)
        } else {
            val paint = Paint().apply { color = baseColorOpacity }
            // Pixel size is the font's base size times the element's size step, so font 2 (16) at
            // size 2 gives 32 px. Unlisted font codes fall back to 16 px and the default bold
            // typeface.
            val baseFontSize = when (el.font) {
                1    -> 8f
                2    -> 16f
                4    -> 26f
                6, 7 -> 48f
                8    -> 75f
                else -> 16f
            }
            paint.textSize = baseFontSize * el.size

            paint.textAlign = when (el.align) {
                CustomClockAlign.LEFT   -> Paint.Align.LEFT
                CustomClockAlign.CENTER -> Paint.Align.CENTER
                CustomClockAlign.RIGHT  -> Paint.Align.RIGHT
            }
            paint.isAntiAlias = true

            paint.typeface = when (el.font) {
                1    -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                2    -> Typeface.create("sans-serif", Typeface.NORMAL)
                4    -> Typeface.create("sans-serif", Typeface.BOLD)
                6    -> Typeface.create("monospace", Typeface.NORMAL)
                7    -> Typeface.create("serif", Typeface.BOLD)
                8    -> Typeface.create("sans-serif-black", Typeface.BOLD)
                else -> Typeface.DEFAULT_BOLD
            }

            val displayText = when (el.type) {
                CustomClockElementType.TEXT -> if (el.text.isEmpty()) "Metin" else el.text
                else                         -> if (el.text.isEmpty()) "Metin" else el.text
            }

            // Text is split on newlines, and each line is drawn one line height lower. The height
            // comes from the first line's bounds plus 8 px, so every line uses the same spacing.
            val lines           = displayText.split("\n")
            val shadowPaint     = Paint(paint).apply { color = Color.argb(100, 0, 0, 0) }
            val textBounds      = Rect()
            if (lines.isNotEmpty()) paint.getTextBounds(lines[0], 0, lines[0].length, textBounds)
            val lineHeightOffset = textBounds.height().toFloat() + 8f

            lines.forEachIndexed { lIdx, lineText ->
                val textY = pxY + lIdx * lineHeightOffset
                // A translucent black shadow, 2 px right and down, is drawn only above 80 %
                // opacity. It copies paint, so it shares the text's size, typeface and alignment.
                if (el.opacity > 80) {
                    canvas.drawText(lineText, pxX + 2f, textY + 2f, shadowPaint)
                }
                canvas.drawText(lineText, pxX, textY, paint)
            }
        }
    }

    /**
     * Element colours fall back to white, but the background falls back to black.
     */
    private fun parseColorSafe(hex: String): Int {
        return try {
            Color.parseColor(hex)
        } catch (e: Exception) {
            Color.BLACK
        }
    }
}
