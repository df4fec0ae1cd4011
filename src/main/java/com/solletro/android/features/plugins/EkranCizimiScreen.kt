package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appSecondaryText
import org.koin.androidx.compose.koinViewModel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

private val CIZIM_COLORS = listOf(
    Color.White, Color.Black, Color.Red, Color(0xFFFF9800), Color.Yellow,
    Color.Green, Color(0xFF00BCD4), Color.Blue, Color(0xFF9C27B0), Color(0xFFFF69B4)
)

private val CIZIM_TOOL_LABELS = mapOf(
    CizimTool.BRUSH to "Fırça", CizimTool.PEN to "Kalem", CizimTool.ERASER to "Silgi",
    CizimTool.LINE to "Çizgi", CizimTool.RECT to "Kare", CizimTool.CIRCLE to "Daire", CizimTool.FILL to "Doldur"
)

/** History line of one drawing step. */
internal fun describeCizimAction(action: CizimAction): String = when (action) {
    is CizimAction.Stroke -> "${CIZIM_TOOL_LABELS[action.tool]} (${action.points.size} nokta)"
    is CizimAction.Shape -> CIZIM_TOOL_LABELS[action.tool] ?: "Şekil"
    is CizimAction.Fill -> "Doldur"
}

/**
 * Drawing board: tools, colours and brush size, undo/redo and history; the drawing is sent to the
 * device as a 240x240 JPEG (installing the plugin first when it is missing) or saved to the phone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EkranCizimiScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: EkranCizimiViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val currentPoints = remember { mutableStateOf(listOf<Offset>()) }
    val dragStart = remember { mutableStateOf(Offset.Zero) }
    val dragCurrent = remember { mutableStateOf(Offset.Zero) }

    if (onOverrideBack != null) BackHandler(onBack = onOverrideBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ekran Çizimi", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { if (onOverrideBack != null) onOverrideBack() else navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Geri")
                    }
                }
            )
        },
        containerColor = appBackground
    ) { padding ->
        // Scrolls, so that the send button is reachable below the square canvas on a small screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(CizimTool.entries.size) { i ->
                        val tool = CizimTool.entries[i]
                        FilterChip(selected = state.currentTool == tool, onClick = { viewModel.setTool(tool) }, label = { Text(CIZIM_TOOL_LABELS.getValue(tool)) })
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(
                        Modifier.size(28.dp).clip(CircleShape).background(state.currentColor)
                            .border(2.dp, Color.Gray, CircleShape).clickable { viewModel.toggleColorPicker() }
                    )
                    Slider(value = state.brushSize, onValueChange = viewModel::setBrushSize, valueRange = 2f..40f, modifier = Modifier.weight(1f))
                }
            }
            if (state.showColorPicker) item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CIZIM_COLORS.forEach { color ->
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(color).border(1.dp, Color.Gray, CircleShape)
                                .clickable(onClick = CizimColorPickerSelect(viewModel::setColor, color))
                        )
                    }
                }
            }
            item {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(state.bgColor)
                        .onSizeChanged { canvasSize.value = it }
                        .semantics { contentDescription = "Çizim alanı" }
                        .pointerInput(state) {
                            detectDragGestures(
                                onDragStart = CizimCanvasDragStart(state, viewModel::addAction, dragStart, dragCurrent, currentPoints),
                                onDragEnd = CizimCanvasDragEnd(state, viewModel::addAction, currentPoints, dragStart, dragCurrent),
                                onDragCancel = CizimCanvasClearPoints(currentPoints),
                                onDrag = CizimCanvasDragMove(state, dragCurrent, currentPoints),
                            )
                        }
                ) {
                    state.actions.forEach { drawCizimAction(it) }
                    if (currentPoints.value.size >= 2) {
                        val color = if (state.currentTool == CizimTool.ERASER) state.bgColor else state.currentColor
                        drawCizimAction(CizimAction.Stroke(currentPoints.value, color, state.brushSize, state.currentTool))
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { viewModel.undo() }, enabled = state.canUndo) { Text("Geri al") }
                    TextButton(onClick = { viewModel.redo() }, enabled = state.canRedo) { Text("Yinele") }
                    TextButton(onClick = { viewModel.clearAll() }) { Text("Temizle") }
                    TextButton(onClick = {
                        viewModel.saveToPhone(context, canvasSize.value.width.toFloat(), canvasSize.value.height.toFloat())
                    }) { Text("Kaydet") }
                }
            }
            item {
                Button(
                    onClick = { viewModel.sendToEsp(canvasSize.value.width.toFloat(), canvasSize.value.height.toFloat()) },
                    enabled = !state.isSending,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (state.isSending) "Gönderiliyor..." else if (state.sendSuccess) "Gönderildi ✓" else "Ekrana Gönder") }
            }
            state.info?.let { item { Text(it, color = appSecondaryText, modifier = Modifier.clickable { viewModel.dismissInfo() }) } }
            state.error?.let { item { Text(it, color = appAccentRed, modifier = Modifier.clickable { viewModel.dismissInfo() }) } }
            if (state.sendSuccess) item { Text("Çizim cihazda.", color = appAccentGreen) }
            // Newest steps first; "Geri al" on a line goes back to just before that step.
            val recent = state.actions.withIndex().toList().reversed()
            val history = CizimHistoryItemContent(recent, viewModel::undoToStep)
            items(recent.size) { i -> with(history) { invoke(i) } }
            item { Text("${state.actions.size} adım", color = appSecondaryText, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

private fun DrawScope.drawCizimAction(action: CizimAction) {
    when (action) {
        is CizimAction.Fill -> drawRect(action.color)
        is CizimAction.Stroke -> {
            val cap = if (action.tool == CizimTool.PEN) StrokeCap.Square else StrokeCap.Round
            action.points.zipWithNext { a, b -> drawLine(action.color, a, b, action.strokeWidth, cap) }
        }
        is CizimAction.Shape -> {
            val style = Stroke(width = action.strokeWidth, cap = StrokeCap.Round)
            val (s, e) = action.start to action.end
            when (action.tool) {
                CizimTool.LINE -> drawLine(action.color, s, e, action.strokeWidth, StrokeCap.Round)
                CizimTool.RECT -> drawRect(
                    action.color, Offset(min(s.x, e.x), min(s.y, e.y)),
                    Size(max(s.x, e.x) - min(s.x, e.x), max(s.y, e.y) - min(s.y, e.y)), style = style
                )
                CizimTool.CIRCLE -> drawCircle(
                    action.color, sqrt((e.x - s.x) * (e.x - s.x) + (e.y - s.y) * (e.y - s.y)) / 2f,
                    Offset((s.x + e.x) / 2f, (s.y + e.y) / 2f), style = style
                )
                else -> {}
            }
        }
    }
}
