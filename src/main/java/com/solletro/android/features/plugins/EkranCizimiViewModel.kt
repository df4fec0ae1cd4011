/*
 * Keeps the state of a drawing screen and turns its recorded actions into images. Setters and the
 * undo/redo methods replace the one UI state held in a StateFlow with an updated copy. sendToEsp
 * makes sure a plugin is active on the device, replays every action onto a 240x240 bitmap,
 * JPEG-encodes it and uploads it through the repository. saveToPhone replays the same actions
 * through renderCanvasBitmap and writes a PNG to MediaStore. Both run in viewModelScope and report
 * their outcome through the info, error and sendSuccess fields.
 */
package com.solletro.android.features.plugins

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.provider.MediaStore
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EkranCizimiViewModel(
    private val repository: DeviceRepository
) : ViewModel() {

    /**
     * All changes go through update, so each read-modify-write is applied atomically even when
     * calls overlap.
     */
    private val _state = MutableStateFlow(EkranCizimiUiState())
    val state: StateFlow<EkranCizimiUiState> = _state

    fun setTool(tool: CizimTool) = _state.update { it.copy(currentTool = tool) }
    /**
     * Picking a color also closes the picker.
     */
    fun setColor(color: Color) = _state.update { it.copy(currentColor = color, showColorPicker = false) }
    fun setBrushSize(size: Float) = _state.update { it.copy(brushSize = size) }
    fun setBgColor(color: Color) = _state.update { it.copy(bgColor = color) }
    fun toggleColorPicker() = _state.update { it.copy(showColorPicker = !it.showColorPicker) }
    fun dismissColorPicker() = _state.update { it.copy(showColorPicker = false) }

    /**
     * A new action empties redoStack, so anything undone earlier can no longer be redone once the
     * user draws again.
     */
    fun addAction(action: CizimAction) = _state.update {
        it.copy(actions = it.actions + action, redoStack = emptyList())
    }

    /**
     * redoStack works as a stack whose top is its last element; undo pushes the newest action
     * there. An empty action list leaves the state unchanged.
     */
    fun undo() = _state.update {
        if (it.actions.isEmpty()) it
        else it.copy(
            actions = it.actions.dropLast(1),
            redoStack = it.redoStack + it.actions.last()
        )
    }

    /**
     * Pops the top of redoStack back onto the end of actions, so undo followed by redo restores
     * the original order.
     */
    fun redo() = _state.update {
        if (it.redoStack.isEmpty()) it
        else it.copy(
            actions = it.actions + it.redoStack.last(),
            redoStack = it.redoStack.dropLast(1)
        )
    }

    fun clearAll() = _state.update { it.copy(actions = emptyList(), redoStack = emptyList()) }

    /**
     * Keeps the first index actions and pushes the rest reversed, so the earliest removed one ends
     * up on top. Example: actions [A,B,C,D] with index 1 leaves [A] and appends [D,C,B], and the
     * next redo restores B. Index 0 removes every action, and an out-of-range index changes
     * nothing.
     */
    fun undoToStep(index: Int) = _state.update {
        if (index < 0 || index >= it.actions.size) it
        else it.copy(
            actions = it.actions.take(index),
            redoStack = it.redoStack + it.actions.drop(index).reversed()
        )
    }

    fun dismissInfo() = _state.update { it.copy(error = null, info = null) }

    fun sendToEsp(canvasWidth: Float, canvasHeight: Float) {
        viewModelScope.launch {
            // isSending is cleared again on each exit path: success, plugin still missing, or
            // exception.
            _state.update { it.copy(isSending = true, error = null) }

            try {
                // Ensure ekran_cizimi plugin is installed; install it automatically if not.
                val plugins = repository.getScreenPlugins()
                // A plugin with the matching id that is not active still triggers an install.
                val isInstalled = plugins.plugins.any { it.id == "ekran_cizimi" && it.isActive }
                if (!isInstalled) {
                    _state.update { it.copy(info = "Ekran Çizimi plugini kuruluyor...") }
                    repository.installBuiltinPlugin(
                        pluginId = "ekran_cizimi",
                        name = "Ekran Çizimi",
                        description = "ESP32 ekranına çizim gönder"
                    )
                    // The plugin list is queried again after installing; if the plugin is still
                    // not active, the send stops before any rendering.
                    val check = repository.getScreenPlugins()
                    val stillMissing = check.plugins.none { it.id == "ekran_cizimi" && it.isActive }
                    if (stillMissing) {
                        _state.update { it.copy(isSending = false, error = "Plugin kurulamadı — cihaz bağlantısını kontrol edin.") }
                        return@launch
                    }
                    _state.update { it.copy(info = null) }
                }

                // ESP32 240x240 display
                val targetW = 240
                val targetH = 240

                // The bitmap size is fixed whatever the on-screen canvas size is.
                val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(_state.value.bgColor.toArgb())

                // Maps on-screen coordinates into the target. Example: a 480x600 canvas gives
                // scaleX 0.5 and scaleY 0.4.
                val scaleX = targetW.toFloat() / canvasWidth
                val scaleY = targetH.toFloat() / canvasHeight

                val paint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND
                }

                // Actions are replayed in list order, so later ones paint over earlier ones and a
                // Fill covers everything before it. The single Paint is shared, so each branch
                // sets its own color, width, style and cap first.
                _state.value.actions.forEach { action ->
                    renderActionToBitmap(canvas, paint, action, scaleX, scaleY)
                }

                val out = ByteArrayOutputStream()
                // The bytes are copied out of the bitmap before it is recycled. JPEG at quality 85
                // is lossy and keeps no alpha.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                val jpegBytes = out.toByteArray()
                bitmap.recycle()

                repository.uploadDrawing(jpegBytes)

                _state.update { it.copy(isSending = false, sendSuccess = true) }
                // The success flag stays visible for 1.5 seconds and is then cleared.
                delay(1500)
                _state.update { it.copy(sendSuccess = false) }
            } catch (e: Exception) {
                // A failure from the repository or from rendering becomes a user-facing error with
                // the exception message.
                _state.update { it.copy(isSending = false, error = "Gönderilemedi: ${e.message}") }
            }
        }
    }

    // Renders the canvas (background color + all actions) to a 240x240 Bitmap.
    private fun renderCanvasBitmap(canvasWidth: Float, canvasHeight: Float): Bitmap {
        val targetW = 240
        val targetH = 240
        val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(_state.value.bgColor.toArgb())
        val scaleX = targetW.toFloat() / canvasWidth
        val scaleY = targetH.toFloat() / canvasHeight
        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
        }
        _state.value.actions.forEach { action ->
            renderActionToBitmap(canvas, paint, action, scaleX, scaleY)
        }
        // The caller owns the returned bitmap and recycles it after use.
        return bitmap
    }

    // Saves the current drawing as a PNG to the phone gallery (Pictures/PUCKS/ on Android 10+).
    fun saveToPhone(context: Context, canvasWidth: Float, canvasHeight: Float) {
        viewModelScope.launch {
            try {
                // Rendering runs on the launching dispatcher; only the MediaStore insert and write
                // are moved to IO.
                val bmp = renderCanvasBitmap(canvasWidth, canvasHeight)
                val filename = "PUCKS_Cizim_${System.currentTimeMillis()}.png"
                val savedLabel = withContext(Dispatchers.IO) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        // RELATIVE_PATH is only set from Android 10 on; older versions use
                        // MediaStore's default location, and the label then shows just the
                        // filename.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PUCKS")
                        }
                    }
                    val resolver = context.contentResolver
                    // A null URI here, or a null stream below, is turned into an exception so the
                    // catch block reports it.
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        ?: throw Exception("Galeri kaydı oluşturulamadı.")
                    resolver.openOutputStream(uri)?.use { out ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                    } ?: throw Exception("Dosya yazılamadı.")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Pictures/PUCKS/$filename" else filename
                }
                bmp.recycle()
                _state.update { it.copy(info = "Telefona kaydedildi: $savedLabel") }
            } catch (e: Exception) {
                // Save failures are reported through info, not error, unlike sendToEsp.
                _state.update { it.copy(info = "Kaydedilemedi: ${e.message}") }
            }
        }
    }

    private fun renderActionToBitmap(
        canvas: Canvas,
        paint: Paint,
        action: CizimAction,
        scaleX: Float,
        scaleY: Float
    ) {
        when (action) {
            is CizimAction.Fill -> {
                canvas.drawColor(action.color.toArgb())
            }
            is CizimAction.Stroke -> {
                paint.color = action.color.toArgb()
                // Width is scaled by scaleX only. Example: width 10 on a 480-wide canvas becomes 5
                // pixels, whatever the vertical scale.
                paint.strokeWidth = action.strokeWidth * scaleX
                paint.style = Paint.Style.STROKE
                // PEN: düz uç (SQUARE); diğer araçlar: yuvarlak (ROUND)
                paint.strokeCap = if (action.tool == CizimTool.PEN) Paint.Cap.SQUARE else Paint.Cap.ROUND
                // A stroke with fewer than two points draws nothing.
                if (action.points.size >= 2) {
                    val path = Path().apply {
                        moveTo(action.points[0].x * scaleX, action.points[0].y * scaleY)
                        for (i in 1 until action.points.size) {
                            lineTo(action.points[i].x * scaleX, action.points[i].y * scaleY)
                        }
                    }
                    canvas.drawPath(path, paint)
                }
            }
            is CizimAction.Shape -> {
                paint.color = action.color.toArgb()
                paint.strokeWidth = action.strokeWidth * scaleX
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                val sx = action.start.x * scaleX
                val sy = action.start.y * scaleY
                val ex = action.end.x * scaleX
                val ey = action.end.y * scaleY
                // A shape whose tool is not LINE, RECT or CIRCLE draws nothing.
                when (action.tool) {
                    CizimTool.LINE -> canvas.drawLine(sx, sy, ex, ey, paint)
                    // min/max sort the corners, so dragging up and to the left still gives a valid
                    // rectangle.
                    CizimTool.RECT -> canvas.drawRect(min(sx, ex), min(sy, ey), max(sx, ex), max(sy, ey), paint)
                    CizimTool.CIRCLE -> {
                        val cx = (sx + ex) / 2f
                        val cy = (sy + ey) / 2f
                        // The drag from start to end is the diameter. Example: start (0,0) and end
                        // (60,80) give a distance of 100, a radius of 50 and a center at (30,40).
                        val r = sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy)).toFloat() / 2f
                        canvas.drawCircle(cx, cy, r, paint)
                    }
                    else -> {}
                }
            }
        }
    }
}
