/*
 * Holds the clock-face design being edited in one StateFlow, and each edit swaps in a copied state
 * with a copied config and element list rather than mutating it. Saved designs are read from,
 * written to and deleted through CustomClockRepository. sendToDevice serializes the config to
 * JSON, uploads it through DeviceRepository and then switches the device face, and saveAndUpload
 * runs a local save before that. Drag and pinch gestures build up fractional movement and scaling
 * in fields kept across calls, so small deltas still add up to whole pixels. Those carries are
 * zeroed whenever an element is added or the selection changes.
 */
package com.solletro.android.features.customclock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.net.PucksSession
import com.solletro.shared.data.model.CustomClockConfig
import com.solletro.shared.data.model.CustomClockElement
import com.solletro.shared.data.model.CustomClockElementType
import com.solletro.shared.data.repository.CustomClockRepository
import com.solletro.shared.domain.repository.DeviceRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class CustomClockViewModel(
    private val clockRepository: CustomClockRepository,
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CustomClockStudioState())
    val uiState: StateFlow<CustomClockStudioState> = _uiState.asStateFlow()

    // Sub-pixel remainders carried between gesture updates
    private var fractionalX = 0f
    private var fractionalY = 0f
    private var fractionalWidth = 0f
    private var fractionalHeight = 0f
    /**
     * Carries the scaling remainder for non-shape elements, which scale by size, while width and
     * height carry it for shapes.
     */
    private var fractionalSize = 0f

    init {
        loadSavedClocks()
        // Read once at construction; nothing here refreshes it afterwards.
        _uiState.update { it.copy(isAuthenticated = PucksSession.hasSession()) }
    }

    private fun loadSavedClocks() {
        _uiState.update { it.copy(savedClocks = clockRepository.getSavedClocks()) }
    }

    fun loadClock(id: String) {
        val config = clockRepository.getClockById(id)
        if (config != null) {
            // An unknown id leaves the state untouched, and a found design also records its own id
            // in existingWidgetId.
            _uiState.update { it.copy(currentConfig = config, selectedElementIndex = null, existingWidgetId = config.id) }
        }
    }

    fun createNewClock() {
        _uiState.update {
            // A fresh random id keeps the new design from sharing an id with a saved one, and
            // existingWidgetId is cleared until saveAndUpload sets it again.
            it.copy(
                currentConfig = CustomClockConfig(
                    id = UUID.randomUUID().toString(),
                    name = "Yeni Özel Saat"
                ),
                selectedElementIndex = null,
                existingWidgetId = null
            )
        }
    }

    fun deleteClock(id: String) {
        clockRepository.deleteClock(id)
        loadSavedClocks()
        // Checked after the delete and the list reload, so the editor drops a design that no
        // longer exists in the repository.
        if (_uiState.value.currentConfig.id == id) {
            createNewClock()
        }
    }

    fun updateConfigName(name: String) {
        _uiState.update { it.copy(currentConfig = it.currentConfig.copy(name = name)) }
    }

    fun updateBgColor(color: String) {
        _uiState.update { it.copy(currentConfig = it.currentConfig.copy(bgColor = color)) }
    }

    fun updateBgPattern(pattern: String) {
        _uiState.update { it.copy(currentConfig = it.currentConfig.copy(bgPattern = pattern)) }
    }

    fun updateBgPatternColor(color: String) {
        _uiState.update { it.copy(currentConfig = it.currentConfig.copy(bgPatternColor = color)) }
    }

    fun addElement(type: CustomClockElementType, style: String = "") {
        // The style string is stored as the element's format.
        addElement(CustomClockElement(type = type, format = style))
    }

    fun addElement(newElement: CustomClockElement) {
        // Zeroing the carries stops remainders from the previously selected element leaking into
        // the new one.
        fractionalX = 0f
        fractionalY = 0f
        fractionalWidth = 0f
        fractionalHeight = 0f
        fractionalSize = 0f
        _uiState.update {
            val updatedElements = it.currentConfig.elements + newElement
            it.copy(
                currentConfig = it.currentConfig.copy(elements = updatedElements),
                selectedElementIndex = updatedElements.size - 1
            )
        }
    }

    fun updateSelectedElement(updateParams: (CustomClockElement) -> CustomClockElement) {
        _uiState.update { state ->
            val index = state.selectedElementIndex ?: return@update state
            val elements = state.currentConfig.elements.toMutableList()
            // A stale index skips the edit, but the config is still copied with the same elements.
            if (index in elements.indices) {
                elements[index] = updateParams(elements[index])
            }
            state.copy(currentConfig = state.currentConfig.copy(elements = elements))
        }
    }

    fun selectElement(index: Int?) {
        fractionalX = 0f
        fractionalY = 0f
        fractionalWidth = 0f
        fractionalHeight = 0f
        fractionalSize = 0f
        _uiState.update { it.copy(selectedElementIndex = index) }
    }

    fun transformSelectedElement(dx: Float, dy: Float, zoom: Float) {
        _uiState.update { state ->
            val index = state.selectedElementIndex ?: return@update state
            val elements = state.currentConfig.elements.toMutableList()
            if (index in elements.indices) {
                val el = elements[index]
                
                fractionalX += dx
                fractionalY += dy
                // toInt truncates toward zero, so the remainder keeps its sign: a carry of 0.6
                // plus a drag of 0.7 gives 1.3, moving 1 pixel and keeping 0.3, while -1.3 moves
                // -1 and keeps -0.3.
                val intDx = fractionalX.toInt()
                val intDy = fractionalY.toInt()
                fractionalX -= intDx
                fractionalY -= intDy
                
                // The remainder is kept even when clamping to 0..240 swallows the whole-pixel
                // step.
                var newX = (el.x + intDx).coerceIn(0, 240)
                var newY = (el.y + intDy).coerceIn(0, 240)
                
                // These types scale their width and height, and every other type scales its size.
                val isShape = el.type in listOf(
                    CustomClockElementType.SHAPE_RECT,
                    CustomClockElementType.SHAPE_CIRCLE,
                    CustomClockElementType.SHAPE_LINE,
                    CustomClockElementType.SHAPE_TRIANGLE,
                    CustomClockElementType.SHAPE_STAR,
                    CustomClockElementType.SHAPE_HEART,
                    CustomClockElementType.SHAPE_DIAMOND
                )
                
                // A zoom of exactly 1 is a pure drag and leaves every dimension alone.
                val updatedEl = if (zoom != 1f) {
                    if (isShape) {
                        // Growth per event is width times (zoom minus 1): width 100 at zoom 1.05
                        // grows 5, and width 10 at 1.02 grows 0.2, which is carried.
                        fractionalWidth += (el.width * zoom - el.width)
                        fractionalHeight += (el.height * zoom - el.height)
                        val intDw = fractionalWidth.toInt()
                        val intDh = fractionalHeight.toInt()
                        fractionalWidth -= intDw
                        fractionalHeight -= intDh
                        
                        // Width and height stay within 1..480 whatever the pinch does.
                        val newWidth = (el.width + intDw).coerceIn(1, 480)
                        val newHeight = (el.height + intDh).coerceIn(1, 480)
                        el.copy(x = newX, y = newY, width = newWidth, height = newHeight)
                    } else {
                        fractionalSize += (el.size * zoom - el.size)
                        val intDs = fractionalSize.toInt()
                        fractionalSize -= intDs
                        // Size stays within 1..15; size 4 at zoom 1.1 adds 0.4 per event, so the
                        // third such event crosses 1.2 and grows the size by 1.
                        val newSize = (el.size + intDs).coerceIn(1, 15)
                        el.copy(x = newX, y = newY, size = newSize)
                    }
                } else {
                    el.copy(x = newX, y = newY)
                }
                
                elements[index] = updatedEl
            }
            state.copy(currentConfig = state.currentConfig.copy(elements = elements))
        }
    }

    fun centerSelectedElement() {
        updateSelectedElement { el ->
            val cx = when (el.type) {
                // For these types x is offset by half the width, for example width 60 gives x 90,
                // while any other type gets x 120 directly.
                CustomClockElementType.SHAPE_RECT,
                CustomClockElementType.SHAPE_LINE,
                CustomClockElementType.SHAPE_TRIANGLE -> (120 - el.width / 2).coerceIn(0, 240)
                else -> 120
            }
            // Only rectangles and triangles are offset vertically; a height of 300 gives -30,
            // which is clamped to 0.
            val cy = when (el.type) {
                CustomClockElementType.SHAPE_RECT,
                CustomClockElementType.SHAPE_TRIANGLE -> (120 - el.height / 2).coerceIn(0, 240)
                else -> 120
            }
            el.copy(x = cx, y = cy)
        }
    }

    fun removeSelectedElement() {
        _uiState.update { state ->
            val index = state.selectedElementIndex ?: return@update state
            val elements = state.currentConfig.elements.toMutableList()
            if (index in elements.indices) {
                // The selection is cleared afterwards even when the index was stale and nothing
                // was removed.
                elements.removeAt(index)
            }
            state.copy(
                currentConfig = state.currentConfig.copy(elements = elements),
                selectedElementIndex = null
            )
        }
    }

    /**
     * Swaps the element with the next one in the list, and the selection follows it; the last
     * element stays where it is.
     */
    fun moveElementUp() {
        _uiState.update { state ->
            val index = state.selectedElementIndex ?: return@update state
            if (index < state.currentConfig.elements.size - 1) {
                val elements = state.currentConfig.elements.toMutableList()
                val temp = elements[index]
                elements[index] = elements[index + 1]
                elements[index + 1] = temp
                state.copy(
                    currentConfig = state.currentConfig.copy(elements = elements),
                    selectedElementIndex = index + 1
                )
            } else state
        }
    }

    /**
     * Swaps toward the start of the list; index 0 is left unchanged.
     */
    fun moveElementDown() {
        _uiState.update { state ->
            val index = state.selectedElementIndex ?: return@update state
            if (index > 0) {
                val elements = state.currentConfig.elements.toMutableList()
                val temp = elements[index]
                elements[index] = elements[index - 1]
                elements[index - 1] = temp
                state.copy(
                    currentConfig = state.currentConfig.copy(elements = elements),
                    selectedElementIndex = index - 1
                )
            } else state
        }
    }

    fun saveConfig() {
        // The list is reloaded afterwards so savedClocks includes the stored design.
        clockRepository.saveClock(_uiState.value.currentConfig)
        loadSavedClocks()
    }

    fun sendToDevice() {
        viewModelScope.launch {
            // Any previous error is cleared before a new send begins.
            _uiState.update { it.copy(isSending = true, errorMessage = null) }
            try {
                // 1. Serialize config to JSON and upload custom clock layout
                // Use standard Json serialization from kotlinx.serialization
                val jsonStr = Json.encodeToString(CustomClockConfig.serializer(), _uiState.value.currentConfig)
                
                // The face command runs only if this call returns without throwing, so a failed
                // upload skips it.
                deviceRepository.uploadCustomClock(jsonStr)
                
                // 2. Set active clock face slot to index 10
                deviceRepository.sendRemoteControlCommand("set_clock_face", "10")
            } catch (e: Exception) {
                // Used when the exception carries no message of its own.
                _uiState.update { it.copy(errorMessage = e.message ?: "Gönderim basarisiz") }
            } finally {
                // Runs on success and failure alike, so isSending never stays set.
                _uiState.update { it.copy(isSending = false) }
            }
        }
    }

    /** Saves the design locally, then uploads it to the device and sets it as the face. */
    fun saveAndUpload() {
        // isSaving is true only while the synchronous save runs.
        _uiState.update { it.copy(isSaving = true) }
        saveConfig()
        // After saving, the current design counts as the existing widget.
        _uiState.update { it.copy(isSaving = false, existingWidgetId = it.currentConfig.id) }
        // sendToDevice launches a coroutine, so this returns before the upload ends; isSending
        // tracks that part.
        sendToDevice()
    }

    /** The current design as the JSON the device is sent. */
    fun exportConfigJson(): String =
        Json.encodeToString(CustomClockConfig.serializer(), _uiState.value.currentConfig)

    /** Replaces the design with the one in [json]; text that isn't a design is reported. */
    fun importConfigJson(json: String) {
        try {
            // Unknown keys are ignored, so extra fields don't fail the import, and the selection
            // is dropped because its old index may not exist in the new list.
            val config = Json { ignoreUnknownKeys = true }.decodeFromString(CustomClockConfig.serializer(), json)
            _uiState.update { it.copy(currentConfig = config, selectedElementIndex = null) }
        } catch (e: Exception) {
            // On failure the current design is kept and only the error is shown.
            _uiState.update { it.copy(errorMessage = "JSON içe aktarılamadı: ${e.message}") }
        }
    }

    /** Checks that the design's JSON reads back under the schema; a failure is reported. */
    fun checkJsonSchema() {
        try {
            // Decodes the exported JSON with the default strict Json and discards the result;
            // success leaves any earlier errorMessage in place.
            Json.decodeFromString(CustomClockConfig.serializer(), exportConfigJson())
        } catch (e: Exception) {
            _uiState.update { it.copy(errorMessage = "Şema hatası: ${e.message}") }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
