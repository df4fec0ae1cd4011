/*
 * Builds a Compose editor where a user places clock, date, weather, text and shape elements on a
 * square canvas and publishes the result through CustomClockViewModel. The screen reads a single
 * uiState flow. Preview taps and gestures, toolbar buttons and the editor panel all call
 * view-model methods, and each new state redraws both the preview and the panel. Element positions
 * and sizes are stored in a 240 by 240 reference space, and the preview scales them to its pixel
 * size for drawing and for hit-testing. The only state kept in the screen itself is the guide-grid
 * mode.
 */
package com.solletro.android.features.customclock

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.R
import com.solletro.android.ui.theme.AppBackground
import com.solletro.shared.data.model.CustomClockConfig
import com.solletro.shared.data.model.CustomClockElement
import org.koin.androidx.compose.koinViewModel

/**
 * Hosts the whole studio: a top bar with the grid toggle and publish action, the live preview in
 * the upper half, and toolbars plus the selected element's editor in the lower half. Every edit
 * goes through the view model and this composable keeps no copy of the configuration, so it shows
 * whatever uiState last emitted. The error dialog is composed after the Scaffold and appears
 * whenever uiState carries an error message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomClockStudioScreen(
    navController: NavController,
    viewModel: CustomClockViewModel = koinViewModel()
) {
    // Collecting here recomposes the screen on each new state; selection, saving and auth flags,
    // and the config all come from this one value.
    val uiState by viewModel.uiState.collectAsState()

    // Grid mode state (0=OFF, 1=single, 2=rule-of-thirds)
    var gridMode by remember { mutableStateOf(0) }

    // Main UI
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Özel Saat Stüdyosu") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Back only pops the navigation stack; it calls nothing on the view model,
                        // so nothing is saved or uploaded from here.
                        Icon(Icons.Default.ArrowBack, "Geri")
                    }
                },
                actions = {
                    // Grid toggle button
                    val gridLabel = when (gridMode) { 1 -> "✚"; 2 -> "▦"; else -> "▢" }
                    val gridTint = when (gridMode) {
                        // Modes 1 and 2 share the tertiary tint and differ only by glyph, while
                        // mode 0 uses the muted onSurfaceVariant colour.
                        1 -> MaterialTheme.colorScheme.tertiary
                        2 -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    TextButton(onClick = { gridMode = (gridMode + 1) % 3 }) {
                        // Each tap steps the mode 0 → 1 → 2 → 0 through the modulo; from 2, (2 +
                        // 1) % 3 gives 0 and the guides turn off.
                        Text(gridLabel, color = gridTint)
                    }

                    if (uiState.isSaving) {
                        // During a save the spinner takes the button's place, so no second save
                        // can be started until isSaving turns false again.
                        CircularProgressIndicator(modifier = Modifier.padding(16.dp).size(24.dp))
                    } else {
                        // Publishing requires a signed-in user: the button stays disabled until
                        // isAuthenticated is true. Its label switches to the update wording once
                        // the state holds an existing widget id.
                        Button(
                            onClick = { viewModel.saveAndUpload() },
                            enabled = uiState.isAuthenticated,
                            modifier = Modifier.padding(end = 8.dp)
                        ) {
                            Text(if (uiState.existingWidgetId != null) "Widgeti Güncelle" else "Yayınla")
                        }
                    }
                }
            )
        },
        containerColor = AppBackground
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Preview Area
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    // The preview reports gestures as (scale, panX, panY) but
                    // transformSelectedElement takes (x, y, scale), so this lambda reorders the
                    // arguments. A tap on empty canvas clears the selection by passing null.
                    CustomClockPreview(
                        config = uiState.currentConfig,
                        selectedIndex = uiState.selectedElementIndex,
                        gridMode = gridMode,
                        onElementSelected = { viewModel.selectElement(it) },
                        onElementTransformed = { s, x, y -> viewModel.transformSelectedElement(x, y, s) },
                        onCanvasTapped = { viewModel.selectElement(null) }
                    )
                }
                
                // Controls Area (Bottom Half of screen)
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // The lower half stacks two fixed toolbars above a scrolling list, and the
                    // list gets whatever height the toolbars leave.
                    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {

                            // Element Toolbar
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                // Basic Tools
                                IconButton(onClick = { 
                                    viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(
                                        type = com.solletro.shared.data.model.CustomClockElementType.TIME, text = "20:45", format = "HH:MM", x = 100, y = 100, size = 2)) 
                                }) { Icon(painterResource(R.drawable.clock_hour_8), "Saat") }
                                
                                // Each add button builds a complete element with a default
                                // position, size and format, all in 240-unit reference
                                // coordinates. The starting y values of 100, 150, 180 and 220
                                // stack the four text-like items vertically. The date starts with
                                // empty text because the preview draws a fixed sample date for
                                // DATE rather than the element's text.
                                IconButton(onClick = { 
                                    viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(
                                        type = com.solletro.shared.data.model.CustomClockElementType.DATE, text = "", format = "dd MMM | EEEE", x = 100, y = 150, size = 1)) 
                                }) { Icon(painterResource(R.drawable.calendar), "Tarih") }
                                
                                // The temperature text is only a sample; the preview ignores it
                                // and prints its own fixed sample for WEATHER_TEMP.
                                IconButton(onClick = { 
                                    viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(
                                        type = com.solletro.shared.data.model.CustomClockElementType.WEATHER_TEMP, text = "18°C", x = 100, y = 180, size = 1)) 
                                }) { Icon(painterResource(R.drawable.sun), "Hava Sıcaklığı") }
                                
                                // In the preview, TEXT is the only type drawn from its own text,
                                // and an empty text shows a placeholder word instead.
                                IconButton(onClick = { 
                                    viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(
                                        type = com.solletro.shared.data.model.CustomClockElementType.TEXT, text = "Özel Metin", x = 100, y = 220, size = 1)) 
                                }) { Icon(painterResource(R.drawable.text_large), "Metin") }
                            }
                            
                            // Shapes Toolbar
                            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.SpaceEvenly) {
                                // Shared defaults for every shape button. Circle, star and diamond
                                // read width as a radius and heart reads it as a size factor, so
                                // those buttons pass smaller widths. A circle with width 30 ends
                                // up 60 units across.
                                val defW = 60; val defH = 40; val defX = 90; val defY = 100; val defSz = 1
                                
                                // The rectangle treats x,y as its top-left corner, so by default
                                // it spans 90 to 150 across and 100 to 140 down in reference
                                // units.
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_RECT, x = defX, y = defY, width = defW, height = defH, size = defSz, color = "#FF0000")) }) { Icon(painterResource(R.drawable.rectangle), "Dikdörtgen") }
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_CIRCLE, x = defX, y = defY, width = 30, height = 30, size = defSz, color = "#00FF00")) }) { Icon(painterResource(R.drawable.circle), "Daire") }
                                // For a line, height is the stroke thickness, not a vertical
                                // extent: this one runs 80 units right of x and is 2 units thick.
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_LINE, x = defX, y = defY, width = 80, height = 2, size = defSz, color = "#FFFFFF")) }) { Icon(painterResource(R.drawable.line), "Çizgi") }
                                // Triangle width and height are half-extents around x,y, so 30 by
                                // 40 gives a shape 60 wide and 80 tall centred on (90, 100).
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_TRIANGLE, x = defX, y = defY, width = 30, height = 40, size = defSz, color = "#0000FF")) }) { Icon(painterResource(R.drawable.triangle), "Üçgen") }
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_STAR, x = defX, y = defY, width = 30, height = 30, size = defSz, color = "#FFFF00")) }) { Icon(painterResource(R.drawable.star), "Yıldız") }
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_HEART, x = defX, y = defY, width = 25, height = 25, size = defSz, color = "#FF0000")) }) { Icon(painterResource(R.drawable.heart), "Kalp") }
                                IconButton(onClick = { viewModel.addElement(com.solletro.shared.data.model.CustomClockElement(type = com.solletro.shared.data.model.CustomClockElementType.SHAPE_DIAMOND, x = defX, y = defY, width = 25, height = 25, size = defSz, color = "#FF00FF")) }) { Icon(painterResource(R.drawable.diamond), "Elmas") }
                            }
                            
                            // The scrolling list holds the JSON tools row and, when an element is
                            // selected, that element's editor panel.
                            LazyColumn(modifier = Modifier.fillMaxSize().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                
                                // === KOMPAKT ARAÇ ÇUBUĞU ===
                                item {
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp),
                                        color = MaterialTheme.colorScheme.surface
                                    ) {
                                        // The three JSON actions only call the view model; any
                                        // failure reaches the screen through uiState, for example
                                        // as the errorMessage shown in the dialog below.
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceEvenly
                                        ) {
                                            // JSON action buttons
                                            IconButton(onClick = { viewModel.checkJsonSchema() }) { Icon(painterResource(R.drawable.info), "Şeması Gör", tint = MaterialTheme.colorScheme.secondary) }
                                            IconButton(onClick = { viewModel.importConfigJson(viewModel.uiState.value.currentConfig.toString()) }) { Icon(painterResource(R.drawable.download), "İçe Aktar", tint = MaterialTheme.colorScheme.primary) }
                                            IconButton(onClick = { viewModel.exportConfigJson() }) { Icon(painterResource(R.drawable.upload), "Dışa Aktar", tint = MaterialTheme.colorScheme.primary) }
                                        }
                                    }
                                }
                                
                                // The second list item is the editor, and it is empty whenever
                                // nothing is selected.
                                item {
                                    // getOrNull handles two cases. A null selection is mapped to
                                    // -1, and an index may also be past the end after the list
                                    // shrank. Either way the lookup yields null and no panel is
                                    // composed.
                                    uiState.currentConfig.elements.getOrNull(uiState.selectedElementIndex ?: -1)?.let { selected ->
                                        Box(modifier = Modifier.fillParentMaxHeight()) {
                                        // ElementEditorPanel is itself a LazyColumn. The
                                        // surrounding Box with fillParentMaxHeight gives it a
                                        // bounded height inside this outer list, which Compose
                                        // requires when vertical lazy lists are nested.
                                        ElementEditorPanel(
                                            element = selected,
                                            onUpdate = { transform -> viewModel.updateSelectedElement(transform) },
                                            onDelete = { viewModel.removeSelectedElement() },
                                            onMoveUp = { viewModel.moveElementUp() },
                                            onMoveDown = { viewModel.moveElementDown() },
                                            onBack = { viewModel.selectElement(null) }
                                        )
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }

        // Error alert dialog
        if (uiState.errorMessage != null) {
            // Tapping outside the dialog and pressing the button both clear the error in the view
            // model, and the next state removes the dialog. The !! below holds because the dialog
            // is composed only while errorMessage is non-null.
            AlertDialog(
                onDismissRequest = { viewModel.clearError() },
                confirmButton = { 
                    TextButton(onClick = { viewModel.clearError() }) { Text("Tamam") } 
                },
                title = { Text("Hata") },
                text = { Text(uiState.errorMessage!!) }
            )
        }
    }

/**
 * Lays out the editors for one element as lazy items and chooses the sections by element type. A
 * header always comes first, then content or format editors for specific types, style and font for
 * text-based types, and shape, format and colour editors for drawn shapes. Position comes last for
 * every type. onUpdate takes a transform from element to element instead of a finished value, and
 * the panel forwards each editor's transform unchanged to the caller. The blob, random and stairs
 * shapes fall outside both groups, so they get only the header and the position editor.
 */
@Composable
fun ElementEditorPanel(
    element: CustomClockElement,
    onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onBack: () -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // This when has no else, so the compiler requires a label for every CustomClockElementType
        // constant.
        val typeName = when (element.type) {
            com.solletro.shared.data.model.CustomClockElementType.TIME -> "Saat"
            com.solletro.shared.data.model.CustomClockElementType.DATE -> "Tarih"
            com.solletro.shared.data.model.CustomClockElementType.WEATHER_ICON -> "Hava İkonu"
            com.solletro.shared.data.model.CustomClockElementType.WEATHER_TEMP -> "Hava Sıcaklığı"
            com.solletro.shared.data.model.CustomClockElementType.TEXT -> "Metin"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_RECT -> "Dikdörtgen"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_CIRCLE -> "Daire"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_LINE -> "Çizgi"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_TRIANGLE -> "Üçgen"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_STAR -> "Yıldız"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_HEART -> "Kalp"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_DIAMOND -> "Elmas"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_BLOB -> "Damla"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_RANDOM -> "Rastgele"
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_STAIRS -> "Merdiven"
        }

        // The header with back, reorder and delete actions is always the first item, whatever the
        // type.
        item {
            ElementEditorHeader(
                typeName = typeName,
                onBack = onBack,
                onMoveDown = onMoveDown,
                onMoveUp = onMoveUp,
                onDelete = onDelete
            )
        }

        // === GENİŞLETİLMİŞ ELEMAN DÜZENLEME MODU ===
        val isTextBased = element.type in listOf(
            com.solletro.shared.data.model.CustomClockElementType.TEXT, 
            com.solletro.shared.data.model.CustomClockElementType.TIME, 
            com.solletro.shared.data.model.CustomClockElementType.DATE, 
            com.solletro.shared.data.model.CustomClockElementType.WEATHER_TEMP,
            com.solletro.shared.data.model.CustomClockElementType.WEATHER_ICON
        )

        // isShape lists seven of the ten shape types. The blob, random and stairs types are in
        // neither list, so they skip every middle section below.
        val isShape = element.type in listOf(
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_RECT,
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_CIRCLE,
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_LINE,
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_TRIANGLE,
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_STAR,
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_HEART,
            com.solletro.shared.data.model.CustomClockElementType.SHAPE_DIAMOND
        )

        // 1. ANA İÇERİK / FORMAT
        if (element.type == com.solletro.shared.data.model.CustomClockElementType.TEXT) {
            // Each type-specific editor receives the same element and onUpdate, so edits from any
            // section reach the view model by one path.
            item { TextEditor(element, onUpdate) }
        }
        
        // Tarih için Format Seçimi (Birleşik Seçici)
        if (element.type == com.solletro.shared.data.model.CustomClockElementType.DATE) {
             item { DateEditor(element, onUpdate) }
        }
        
        // Saat için Format/Stil Seçimi
        if (element.type == com.solletro.shared.data.model.CustomClockElementType.TIME) {
             // ElementFormatItem is called with the element and onUpdate, and its result is then
             // invoked with this lazy item scope.
             item { ElementFormatItem(element, onUpdate)(this) }
        }
        
        // Hava Durumu İkonu için Stil Seçimi
        if (element.type == com.solletro.shared.data.model.CustomClockElementType.WEATHER_ICON) {
             // Icon style applies only to WEATHER_ICON. This call takes onUpdate before the
             // element, unlike the other editors.
             item { IconStyleItem(onUpdate, element) }
        }

        // 2. STİL PANELİ (metin tabanlı öğeler için)
        if (isTextBased) {
            // All five text-based types share one style editor; the weather icon gets this editor
            // but is left out of the font choice below.
            item {
                 StyleEditor(element, onUpdate)
            }
            // Yazı Tipi Seçimi (hava ikonu hariç)
            if (element.type != com.solletro.shared.data.model.CustomClockElementType.WEATHER_ICON) {
                // The font index chosen here drives both the base text size and the typeface in
                // CustomClockPreview.
                item { ElementFontItem(element, onUpdate) }
            }
        }
        
        // 2s. ŞEKİL DÜZENLEMELERİ
        if (isShape) {
            item {
                // ShapeEditor appears for all seven types in isShape.
                ShapeEditor(element, onUpdate)
            }
            // Dikdörtgen, çizgi ve üçgen için format seçimi
            if (element.type !in listOf(
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_CIRCLE,
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_STAR,
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_HEART,
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_DIAMOND
                )) {
                // The exclusion list leaves rectangle, line and triangle as the only shapes with a
                // format editor.
                item { FormatEditor(element, onUpdate) }
            }
            item {
                // In this panel the colour editor is a separate item only in the shape branch.
                ColorEditor(element, onUpdate)
            }
        }

        // 4. KONUM/DÖNDÜRME DENETİMLERİ
    item {
        // Position editing sits outside every type check, so every element gets it as the last
        // item, including the three shapes in neither group.
        PositionEditor(element, onUpdate)
    }
    }
}

/**
 * Draws a square preview of the configuration and turns taps and pinch or drag gestures into
 * selection and transform callbacks. Drawing runs in layers: the background colour on the Box,
 * then the optional pattern, then the guide grid, and finally each element in list order, so later
 * elements cover earlier ones. Element coordinates are reference units multiplied by the canvas
 * scale, and tap hit-testing uses the same mapping.
 */
@Composable
fun CustomClockPreview(
    config: CustomClockConfig,
    selectedIndex: Int?,
    gridMode: Int,
    onElementSelected: (Int) -> Unit,
    onElementTransformed: (scale: Float, panX: Float, panY: Float) -> Unit,
    onCanvasTapped: () -> Unit
) {
    val density = LocalDensity.current

    // aspectRatio keeps the preview square at up to 90% of the available height. The dark-grey
    // padding forms a frame, and the clip and config bgColor apply only inside that frame.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .fillMaxHeight(0.9f)
            .shadow(10.dp, RoundedCornerShape(16.dp))
            .background(Color.DarkGray)
            .padding(8.dp) 
            .clip(RoundedCornerShape(8.dp))
            .background(parseColorSafe(config.bgColor))
            ,
        contentAlignment = Alignment.TopStart
        ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
                .pointerInput(config.elements) {
                    // The handler is keyed on the element list, so it restarts with the current
                    // list whenever elements change, and hit-tests run against the list as drawn.
                    detectTapGestures { offset ->
                        // Hit-test in the 240x240 reference space; topmost element wins
                        val tapScaleX = size.width / 240f
                        val tapScaleY = size.height / 240f
                        // The hit radius is 20 reference units scaled by the horizontal factor
                        // only; on a 480-pixel-wide canvas the scale is 2 and the radius is 40
                        // pixels.
                        val hitRadius = 20f * tapScaleX
                        // Worked example at scale 2: an element at (100, 100) maps to (200, 200).
                        // A tap at (230, 220) gives dx 30 and dy 20, and 900 + 400 = 1300 ≤ 1600,
                        // so it hits. Only the anchor point x,y is tested, never the drawn shape's
                        // extent.
                        val hitIndex = config.elements.indexOfLast { element ->
                            val dx = offset.x - element.x * tapScaleX
                            val dy = offset.y - element.y * tapScaleY
                            dx * dx + dy * dy <= hitRadius * hitRadius
                        }
                        // If the tap misses every element, the canvas-tap callback fires, and the
                        // screen turns that into clearing the selection.
                        if (hitIndex >= 0) onElementSelected(hitIndex) else onCanvasTapped()
                    }
                }
                .pointerInput(selectedIndex) {
                    // Keyed on selectedIndex. With nothing selected, the block returns without
                    // installing a detector, and any change of selection restarts it.
                    if (selectedIndex != null) {
                        // Centroid and rotation are dropped, so only zoom and pan reach the
                        // callback. Pan is in pixels of this canvas, not in reference units.
                        detectTransformGestures { centroid, pan, zoom, rotation ->
                            onElementTransformed(zoom, pan.x, pan.y)
                        }
                    }
                }
        ) {
            // These factors convert reference units to pixels. The canvas is square, so they
            // match, and several sizes below use scaleX alone.
            val scaleX = size.width / 240f // Scale based on 240x240 reference
            val scaleY = size.height / 240f

            // --- ARKA PLAN DESENİ ---
            if (config.bgPattern != "SOLID") {
                // Every pattern other than SOLID draws with this one paint, whose stroke width
                // scales with the canvas. A pattern name that matches no branch below draws
                // nothing.
                val patColor = parseColorSafe(config.bgPatternColor).toArgb()
                val patPaint = Paint().apply { color = patColor; strokeWidth = scaleX * 1f; isAntiAlias = true }
                val w = size.width; val h = size.height
                // Pattern spacing is 20 reference units, so at scale 2 there are 40 pixels between
                // lines, dots or checker cells.
                val step = scaleX * 20f
                val cv = drawContext.canvas
                when (config.bgPattern) {
                    "STRIPES_H" -> {
                        // Stripes start one step in from the edge, so no line is drawn along the
                        // top or left border.
                        var y = step
                        while (y < h) {
                            cv.nativeCanvas.drawLine(0f, y, w, y, patPaint)
                            y += step
                        }
                    }
                    "STRIPES_V" -> {
                        var x = step
                        while (x < w) {
                            cv.nativeCanvas.drawLine(x, 0f, x, h, patPaint)
                            x += step
                        }
                    }
                    "CHECKERBOARD" -> {
                        // Even rows start at x 0 and odd rows one cell in, and each row skips
                        // every other cell, which produces the alternation. coerceAtMost trims
                        // cells that would cross the right or bottom edge.
                        val cs = step
                        var y = 0f
                        var row = 0
                        while (y < h) {
                            var x = if (row % 2 == 0) 0f else cs
                            while (x < w) {
                                cv.nativeCanvas.drawRect(x, y, (x + cs).coerceAtMost(w), (y + cs).coerceAtMost(h), patPaint)
                                x += 2 * cs
                            }
                            y += cs
                            row++
                        }
                    }
                    "DOTS" -> {
                        var y = step
                        while (y < h) {
                            var x = step
                            while (x < w) {
                                // Each dot has a radius of 2 reference units and sits on the same
                                // step lattice as the grid lines.
                                cv.nativeCanvas.drawCircle(x, y, scaleX * 2f, patPaint)
                                x += step
                            }
                            y += step
                        }
                    }
                    "GRID" -> {
                        var x = step
                        while (x < w) {
                            cv.nativeCanvas.drawLine(x, 0f, x, h, patPaint)
                            x += step
                        }
                        var y = step
                        while (y < h) {
                            cv.nativeCanvas.drawLine(0f, y, w, y, patPaint)
                            y += step
                        }
                    }
                    "DIAGONAL" -> {
                        // Each diagonal runs from (d, 0) to (0, d). Letting d run up to width plus
                        // height keeps the lines crossing the canvas after d passes one side. On
                        // 480 by 480 with a step of 40, d goes 40, 80, … up to 920.
                        val total = (w + h).toInt()
                        var d = step.toInt()
                        while (d < total) {
                            cv.nativeCanvas.drawLine(d.toFloat(), 0f, 0f, d.toFloat(), patPaint)
                            d += step.toInt()
                        }
                    }
                }
            }

            // --- IZGARA KILAVUZU ---
            if (gridMode > 0) {
                // Guides are drawn after the pattern and before the elements, so elements cover
                // them. The paint is white at alpha 80 of 255.
                val cv = drawContext.canvas
                val gp = android.graphics.Paint().apply {
                    color = android.graphics.Color.argb(80, 255, 255, 255)
                    strokeWidth = 1f * scaleX
                }
                when (gridMode) {
                    1 -> { // Tek: Merkez çizgileri
                        // Mode 1 crosses at the centre, 120 reference units along each axis.
                        cv.nativeCanvas.drawLine(120f * scaleX, 0f, 120f * scaleX, 240f * scaleY, gp)
                        cv.nativeCanvas.drawLine(0f, 120f * scaleY, 240f * scaleX, 120f * scaleY, gp)
                    }
                    2 -> { // Üçler Kuralı
                        // İki dikey çizgi
                        cv.nativeCanvas.drawLine(80f * scaleX, 0f, 80f * scaleX, 240f * scaleY, gp)
                        // Mode 2 places lines at 80 and 160 units, a third and two thirds of the
                        // 240-unit side.
                        cv.nativeCanvas.drawLine(160f * scaleX, 0f, 160f * scaleX, 240f * scaleY, gp)
                        // İki yatay çizgi
                        cv.nativeCanvas.drawLine(0f, 80f * scaleY, 240f * scaleX, 80f * scaleY, gp)
                        cv.nativeCanvas.drawLine(0f, 160f * scaleY, 240f * scaleX, 160f * scaleY, gp)
                    }
                }
            }

            // --- Element Rendering ---
            config.elements.forEachIndexed { index, element ->
                 val isSelected = index == selectedIndex
                 
                 // Base Paint for text-based or color filling
                 val colorWithOpacity = parseColorSafe(element.color).copy(alpha = element.opacity / 100f)
                 
                 // Opacity is divided by 100 to get alpha, so 50 gives 0.5. The resulting ARGB
                 // colour feeds every paint below, for text and shapes alike.
                 val textColorArgb = colorWithOpacity.toArgb()
                 
                // Coordinates and Dimensions
                val startX = (element.x * scaleX)
                // What x,y marks depends on the type. It is the top-left corner for rectangles and
                // the start of lines. It is the centre for circles, triangles, stars, hearts,
                // diamonds and analog dials, and the text anchor on the baseline for text.
                val startY = (element.y * scaleY)
                val cv = drawContext.canvas

                // Helper to track selection boundaries
                var sLeft = startX - 5f; var sTop = startY - 5f // Default baseline
                // These ±5 pixels are only a fallback box around the anchor. Each branch below
                // replaces them with its own bounds, padded by 5 pixels.
                var sRight = startX + 5f; var sBottom = startY + 5f

                // --- SHAPE RENDERING ---
                when (element.type) {
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_RECT -> {
                         val paint = Paint().apply { color = textColorArgb }
                         // HOLLOW switches to a stroke 2 units wide. Any other format keeps
                         // Paint's default FILL style.
                         if (element.format == "HOLLOW") { paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * scaleX }
                         
                         val w = element.width * scaleX
                         val h = element.height * scaleY
                         drawContext.canvas.nativeCanvas.drawRect(startX, startY, startX + w, startY + h, paint)
                         
                         sLeft = startX; sTop = startY; sRight = startX + w; sBottom = startY + h
                         sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_CIRCLE -> {
                        val paint = Paint().apply { color = textColorArgb }
                        if (element.format == "HOLLOW") { paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * scaleX }
                        // Width is used as a radius, so a width of 30 at scale 2 draws a circle
                        // 120 pixels across, centred on x,y.
                        val r = element.width * scaleX
                        drawContext.canvas.nativeCanvas.drawCircle(startX, startY, r, paint)
                        
                        // Selection Box for circle (centered at startX,startY)
                        sLeft = startX - r; sTop = startY - r; sRight = startX + r; sBottom = startY + r
                        sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_LINE -> {
                        // Height sets the stroke thickness, and the line always runs horizontally,
                        // width units to the right of x. DASHED uses fixed 15-pixel dashes and
                        // gaps that do not scale with the canvas.
                        val paint = Paint().apply { color = textColorArgb; strokeWidth = element.height * scaleY }
                        if (element.format == "DASHED") paint.pathEffect = DashPathEffect(floatArrayOf(15f, 15f), 0f)
                        // Draw line from x,y to x+width, y
                        drawContext.canvas.nativeCanvas.drawLine(startX, startY, startX + element.width * scaleX, startY, paint)
                        
                        sLeft = startX; sTop = startY; sRight = startX + element.width * scaleX; sBottom = startY + (element.height * scaleY)
                        sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_TRIANGLE -> {
                        val paint = Paint().apply { 
                            color = textColorArgb 
                            isAntiAlias = true
                            if (element.format == "HOLLOW") { 
                                style = Paint.Style.STROKE
                                strokeWidth = 2f * scaleX 
                            } else {
                                style = Paint.Style.FILL
                            }
                        }
                        val w = element.width * scaleX
                        val h = element.height * scaleY
                        // Triangle centered at x, y (x,y is center for easier manipulation)
                        // Points: Top (x, y-h), Left (x-w, y+h), Right (x+w, y+h)
                        val path = Path().apply {
                            moveTo(startX, startY - h)
                            lineTo(startX - w, startY + h)
                            lineTo(startX + w, startY + h)
                            close()
                        }
                        drawContext.canvas.nativeCanvas.drawPath(path, paint)
                        
                        // The box spans the triangle's full 2w by 2h extent around the centre
                        // before padding.
                        sLeft = startX - w; sTop = startY - h; sRight = startX + w; sBottom = startY + h
                        sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_STAR -> {
                        val paint = Paint().apply { 
                            color = textColorArgb 
                            isAntiAlias = true
                            if (element.format == "HOLLOW") { 
                                style = Paint.Style.STROKE
                                strokeWidth = 2f * scaleX 
                            } else {
                                style = Paint.Style.FILL
                            }
                        }
                        val r = element.width * scaleX
                        // The star has ten points that alternate between the outer radius (width)
                        // and an inner radius of 0.4 times that, 36 degrees apart. Starting at -90
                        // degrees puts the first outer point straight above the centre, so r 60
                        // puts the tip at (cx, cy - 60).
                        val innerR = r * 0.4f
                        val path = Path()
                        val cx = startX; val cy = startY
                        for (i in 0 until 10) {
                            val rad = if (i % 2 == 0) r else innerR
                            val angle = Math.toRadians((i * 36 - 90).toDouble())
                            val px = cx + rad * kotlin.math.cos(angle).toFloat()
                            val py = cy + rad * kotlin.math.sin(angle).toFloat()
                            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                        }
                        path.close()
                        cv.nativeCanvas.drawPath(path, paint)
                        sLeft = cx - r; sTop = cy - r; sRight = cx + r; sBottom = cy + r
                        sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_HEART -> {
                        val paint = Paint().apply { 
                            color = textColorArgb 
                            isAntiAlias = true
                            if (element.format == "HOLLOW") { 
                                style = Paint.Style.STROKE
                                strokeWidth = 2f * scaleX 
                            } else {
                                style = Paint.Style.FILL
                            }
                        }
                        // For the heart, width acts as a size factor s. Both curves start and end
                        // at (cx, cy + 0.3s), the bottom point, and meet at (cx, cy - 0.6s), the
                        // top notch, with control points reaching 1.5s sideways and 1.3s up.
                        val s = element.width * scaleX
                        val cx = startX; val cy = startY
                        val path = Path().apply {
                            moveTo(cx, cy + s * 0.3f)
                            cubicTo(cx - s * 1.5f, cy - s * 0.5f, cx - s * 0.5f, cy - s * 1.3f, cx, cy - s * 0.6f)
                            cubicTo(cx + s * 0.5f, cy - s * 1.3f, cx + s * 1.5f, cy - s * 0.5f, cx, cy + s * 0.3f)
                            close()
                        }
                        cv.nativeCanvas.drawPath(path, paint)
                        // The heart's selection box is set to 1.2s on each side and above the
                        // centre, and 0.4s below it.
                        sLeft = cx - s * 1.2f; sTop = cy - s * 1.2f; sRight = cx + s * 1.2f; sBottom = cy + s * 0.4f
                        sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    com.solletro.shared.data.model.CustomClockElementType.SHAPE_DIAMOND -> {
                        val paint = Paint().apply { 
                            color = textColorArgb 
                            isAntiAlias = true
                            if (element.format == "HOLLOW") { 
                                style = Paint.Style.STROKE
                                strokeWidth = 2f * scaleX 
                            } else {
                                style = Paint.Style.FILL
                            }
                        }
                        // The diamond's four corners lie at distance width from the centre along
                        // the two axes.
                        val r = element.width * scaleX
                        val cx = startX; val cy = startY
                        val path = Path().apply {
                            moveTo(cx, cy - r)
                            lineTo(cx + r, cy)
                            lineTo(cx, cy + r)
                            lineTo(cx - r, cy)
                            close()
                        }
                        cv.nativeCanvas.drawPath(path, paint)
                        sLeft = cx - r; sTop = cy - r; sRight = cx + r; sBottom = cy + r
                        sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                    }
                    else -> {
                        // === TEXT-BASED CONTENT ===
                        val textPaint = Paint().apply { this.color = textColorArgb }
                        // font is an index that chooses both a base size and a typeface. Base
                        // sizes are 0 → 16, 1 → 8, 4 → 26, 6 and 7 → 48, 8 → 75, and 16 for any
                        // other value.
                        val dbName = element.font
                        val baseTextSize = when (dbName) {
                            0 -> 16f; 1 -> 8f; 4 -> 26f
                            6, 7 -> 48f; 8 -> 75f
                            else -> 16f
                        }
                        // Final size is base × element.size × scaleX, so font 0, size 2 and scale
                        // 2 give 16 × 2 × 2 = 64 pixels.
                        textPaint.textSize = baseTextSize * element.size * scaleX
                        
                        // Align decides how drawText places the string around startX, and the same
                        // value later shifts the selection box.
                        textPaint.textAlign = when (element.align) {
                            com.solletro.shared.data.model.CustomClockAlign.LEFT -> Paint.Align.LEFT
                            com.solletro.shared.data.model.CustomClockAlign.CENTER -> Paint.Align.CENTER
                            com.solletro.shared.data.model.CustomClockAlign.RIGHT -> Paint.Align.RIGHT
                        }
                        textPaint.isAntiAlias = true

                        // Yazı tipi gerçek davranışı
                        val typeface = when (element.font) {
                            // Fonts 1, 2 and 4 use normal sans-serif, fonts 6, 7 and 8 use bold
                            // monospace, and every other index uses the default typeface.
                            1, 2, 4 -> Typeface.create("sans-serif", Typeface.NORMAL)
                            6, 7, 8 -> Typeface.create("monospace", Typeface.BOLD)
                            else -> Typeface.DEFAULT
                        }
                        textPaint.typeface = typeface
                        
                        // A TIME element whose format begins with ANALOG is drawn as a dial
                        // instead of text.
                        val isPreviewAnalog = element.type == com.solletro.shared.data.model.CustomClockElementType.TIME && 
                                              element.format.startsWith("ANALOG")
                        if (isPreviewAnalog) {
                            // The dial radius is 10 reference units per size step, so size 2 at
                            // scale 2 gives 40 pixels.
                            val radius = element.size * 10f * scaleX
                            // apply switches textPaint itself to STROKE with a 2-pixel width, so
                            // the two hand lines drawn next reuse that stroke paint.
                            cv.nativeCanvas.drawCircle(startX, startY, radius, textPaint.apply { style = Paint.Style.STROKE; strokeWidth = 2f })
                            // One hand points straight up at 0.7 of the radius and the other
                            // points right at 0.5, giving a fixed sample face rather than the
                            // current time.
                            cv.nativeCanvas.drawLine(startX, startY, startX, startY - radius * 0.7f, textPaint)
                            cv.nativeCanvas.drawLine(startX, startY, startX + radius * 0.5f, startY, textPaint)
                            sLeft = startX - radius; sTop = startY - radius; sRight = startX + radius; sBottom = startY + radius
                            sLeft -= 5f; sTop -= 5f; sRight += 5f; sBottom += 5f
                        } else {
                            // The text shown is fixed sample content per type, not live data. TIME
                            // picks a sample by format and falls back to 20:45. DATE ignores its
                            // format, and only TEXT uses the element's own text, with a
                            // placeholder when it is empty.
                            val textContent = when(element.type) {
                                com.solletro.shared.data.model.CustomClockElementType.TIME -> when(element.format) {
                                        "HH" -> "20"; "MM" -> "45"; "SS" -> "30"
                                        "HH:MM" -> "20:45"; "HH:MM:SS" -> "20:45:30"
                                        else -> "20:45"
                                }; 
                                com.solletro.shared.data.model.CustomClockElementType.DATE -> "20 Ock, Salı"; 
                                com.solletro.shared.data.model.CustomClockElementType.WEATHER_ICON -> if(element.format == "ANIMATED") "[Güneş Animasyonu]" else "⛅"; 
                                com.solletro.shared.data.model.CustomClockElementType.TEXT -> element.text.ifEmpty { "Metin" }
                                com.solletro.shared.data.model.CustomClockElementType.WEATHER_TEMP -> "18°C"; else -> ""
                            }
                            // Gölge efekti (opaklık yüksekse)
                            if (element.opacity > 80) {
                                // Above 80 opacity, a copy of the text paint in black at alpha 100
                                // is drawn 2 pixels right and down first, so it sits behind the
                                // real text.
                                val shadowPaint = Paint(textPaint).apply { color = android.graphics.Color.argb(100, 0, 0, 0) }
                                cv.nativeCanvas.drawText(textContent, startX + 2f, startY + 2f, shadowPaint)
                            }
                            cv.nativeCanvas.drawText(textContent, startX, startY, textPaint)
                            // getTextBounds measures from the baseline, so rect.top is negative
                            // and adding it to startY reaches the top of the glyphs.
                            val rect = android.graphics.Rect()
                            textPaint.getTextBounds(textContent, 0, textContent.length, rect)
                            // Hizalamaya göre selection bounds
                            val xOffset = when (element.align) {
                                com.solletro.shared.data.model.CustomClockAlign.LEFT -> 0f
                                // The box starts left of the anchor by the part of the width that
                                // the alignment places there: none for LEFT, half for CENTER, all
                                // for RIGHT. A 100-pixel string centred at x 200 gets a box from
                                // 145 to 255 after padding.
                                com.solletro.shared.data.model.CustomClockAlign.CENTER -> (-rect.width() / 2f)
                                com.solletro.shared.data.model.CustomClockAlign.RIGHT -> -rect.width().toFloat()
                            }
                            sLeft = startX + xOffset - 5f; sTop = startY + rect.top - 5f
                            sRight = startX + xOffset + rect.width() + 5f; sBottom = startY + rect.bottom + 5f
                        }
                    }
                }

                // The selection outline is drawn after the element as a dashed red rectangle
                // around the bounds computed above. The dash lengths are fixed pixels, while the
                // stroke width scales.
                if (isSelected) {
                    val sPaint = Paint().apply {
                        color = android.graphics.Color.RED
                        style = Paint.Style.STROKE
                        strokeWidth = 2f * scaleX
                        pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
                    }
                    cv.nativeCanvas.drawRect(sLeft, sTop, sRight, sBottom, sPaint)
                }
            }
        }
    }


}

/**
 * Turns a colour string into a Compose Color using the platform parser. Any string the parser
 * rejects returns black instead of throwing, so a bad colour in a config does not stop the preview
 * from drawing.
 */
private fun parseColorSafe(hex: String): Color {
    return try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        Color.Black
    }
}
