/*
 * Builds the GIF studio editor around GifStudioViewModel, whose uiState holds the elements,
 * selection, viewport, background, messages and prepared GIF. The private sections read one
 * snapshot of that state per recomposition and send edits back, mostly through small wrapper
 * classes built around the view model and used as click handlers. The screen itself keeps only the
 * grid mode, the catalogue dialog's visibility and its selection-in-progress flag. It shares these
 * holders with the top bar actions, the dialog and pickCatalogGif. A GIF picked from the gallery
 * or passed as mediaUri goes to prepareGifForManualUpload.
 */
package com.solletro.android.presentation.screen.gifstudio

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solletro.android.upload.GifCatalogPickerDialog
import kotlinx.coroutines.launch
import com.solletro.android.features.gifstudio.AddElementButtonItem
import com.solletro.android.features.gifstudio.ClearElementSelectionLambda
import com.solletro.android.features.gifstudio.ClearErrorAction
import com.solletro.android.features.gifstudio.ClearPreparedGifLambda
import com.solletro.android.features.gifstudio.ClearSuccessAction
import com.solletro.android.features.gifstudio.GifAnimationType
import com.solletro.android.features.gifstudio.pickCatalogGif
import com.solletro.android.features.gifstudio.GifStudioSettingsItemContent
import com.solletro.android.features.gifstudio.GifStudioState
import com.solletro.android.features.gifstudio.GifStudioTopBarActions
import com.solletro.android.features.gifstudio.GifStudioViewModel
import com.solletro.android.features.gifstudio.RemoveSelectedElementLambda
import com.solletro.android.features.gifstudio.ResetViewportLambda
import com.solletro.android.features.gifstudio.SelectElementLambda
import com.solletro.android.features.gifstudio.ShapeMenuItemContent
import com.solletro.android.features.gifstudio.TransformSelectedElementLambda
import com.solletro.android.features.gifstudio.UpdateSelectedElementAnimLambda
import com.solletro.android.features.gifstudio.UpdateViewportLambda
import com.solletro.android.friends.navArg
import com.solletro.android.locale.AppStrings
import com.solletro.shared.data.model.CustomClockElementType
import org.koin.androidx.compose.koinViewModel

/**
 * Hex colours offered both as background and as element colour. The swatches parse them with
 * parseColor directly, so each entry must be a form it accepts.
 */
private val BG_COLORS = listOf("#000000", "#FFFFFF", "#FF0000", "#00AA00", "#0000FF", "#FFAA00", "#AA00FF")

/**
 * The GIF studio editor: a 240×240 canvas (drag/pinch moves the selected element, or the viewport
 * when nothing is selected), element list, background and animation settings, and the top bar's
 * save/load/upload actions. A mediaUri (a GIF from the phone) is prepared for upload as it is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GifStudioEditorScreen(
    onNavigateBack: () -> Unit,
    onNavigateToVideoToGif: () -> Unit,
    friendUserId: String = navArg("friendUserId"),
    mediaUri: String = navArg("mediaUri"),
    viewModel: GifStudioViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    // Grid mode value, drawn by StudioCanvas and passed as a holder to the top bar actions.
    val gridMode = remember { mutableStateOf(0) }
    val showGifCatalogDialog = remember { mutableStateOf(false) }
    // Shared by the top bar, the catalogue dialog and pickCatalogGif, which receives the holder
    // itself.
    val isCatalogSelectionInProgress = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A cancelled pick yields null and is ignored.
    val loadFromGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.prepareGifForManualUpload(context, uri)
    }
    // Keyed on mediaUri, this runs on first composition and again whenever the argument changes; a
    // blank argument means no GIF was passed.
    LaunchedEffect(mediaUri) {
        if (mediaUri.isNotBlank()) viewModel.prepareGifForManualUpload(context, Uri.parse(mediaUri))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("gif_studio")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    GifStudioTopBarActions(
                        gridMode, showGifCatalogDialog, uiState, isCatalogSelectionInProgress,
                        viewModel, context, loadFromGalleryLauncher, friendUserId,
                    )
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The canvas gets the State holder rather than a snapshot, plus the current grid mode
            // value.
            item { StudioCanvas(uiState, viewModel, gridMode.value) }
            item { StudioMessages(uiState.value, viewModel) }
            item { ElementRow(uiState.value, viewModel) }
            // The panel indexes the element list directly, so it is added only when the selected
            // index is set and still inside the list. An index left over after elements were
            // removed is skipped.
            val selected = uiState.value.selectedElementIndex
            if (selected != null && selected in uiState.value.elements.indices) {
                item { SelectedElementPanel(uiState.value, viewModel) }
            }
            item {
                Text("Arka Plan", style = MaterialTheme.typography.titleSmall)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected only when bgColor is the same string, so #ffffff and
                    // #FFFFFF count as different.
                    items(BG_COLORS.size) { i ->
                        FilterChip(
                            selected = uiState.value.bgColor == BG_COLORS[i],
                            onClick = { viewModel.updateBgColor(BG_COLORS[i]) },
                            label = { Box(Modifier.size(16.dp).background(Color(android.graphics.Color.parseColor(BG_COLORS[i])))) },
                        )
                    }
                }
            }
            // These wrapper objects are created anew on each recomposition, and their content is
            // called in place.
            item { GifStudioSettingsItemContent(uiState, viewModel).run { Content() } }
            item { AddElementButtonItem(viewModel).run { Content() } }
            item { ShapeMenuItemContent(viewModel).run { invoke() } }
            item {
                OutlinedButton(onClick = onNavigateToVideoToGif, modifier = Modifier.fillMaxWidth()) {
                    Text("Videodan GIF")
                }
            }
        }
    }

    // The dialog is composed beside the Scaffold and shown from local state; a pick launches
    // pickCatalogGif in the composition scope with both dialog holders.
    GifCatalogPickerDialog(
        visible = showGifCatalogDialog.value,
        selectionInProgress = isCatalogSelectionInProgress.value,
        onDismiss = { showGifCatalogDialog.value = false },
        onPick = { item ->
            scope.launch { pickCatalogGif(context, item, viewModel, isCatalogSelectionInProgress, showGifCatalogDialog) }
        },
    )
}

/**
 * Draws the elements in a 240-unit square and turns drag and pinch into view model calls.
 */
@Composable
private fun StudioCanvas(uiState: State<GifStudioState>, viewModel: GifStudioViewModel, gridMode: Int) {
    val state = uiState.value
    // With an element selected, gestures move and scale that element; with none, they move and
    // scale the viewport.
    val onTransform = if (state.selectedElementIndex != null) {
        TransformSelectedElementLambda(viewModel)
    } else {
        UpdateViewportLambda(viewModel)
    }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Canvas(
            modifier = Modifier
                .size(240.dp)
                .pointerInput(state.selectedElementIndex) {
                    // pointerInput is keyed on the selected index, so the detector restarts
                    // whenever selection changes and the handler it captured matches the current
                    // selection. Pan is divided by density to get dp, which equal canvas units on
                    // this 240dp canvas: a 30px drag at density 3 moves 10 units.
                    detectTransformGestures { _, pan, zoom, _ ->
                        onTransform(pan.x / density, pan.y / density, zoom)
                    }
                },
        ) {
            // Pixels per canvas unit; at density 2.75 the canvas is 660px wide and one unit is
            // 2.75px.
            val unit = size.width / 240f
            drawRect(Color(android.graphics.Color.parseColor(state.bgColor)))
            // Grid: off, halves, thirds, quarters.
            if (gridMode > 0) {
                // gridMode 2 gives parts 3, with lines at one and two thirds. The horizontal lines
                // also use width, which matches height on this square canvas.
                val parts = gridMode + 1
                for (i in 1 until parts) {
                    val p = size.width * i / parts
                    drawLine(Color.Gray, Offset(p, 0f), Offset(p, size.height))
                    drawLine(Color.Gray, Offset(0f, p), Offset(size.width, p))
                }
            }
            state.elements.forEachIndexed { index, element ->
                val el = element.base
                // Element positions scale about the centre 120,120 and then shift by the pan: with
                // scale 2, x 150 and pan -10, the drawn x is 120 + 60 - 10 = 170 units.
                val x = (120 + state.viewportScale * (el.x - 120) + state.viewportPanX) * unit
                val y = (120 + state.viewportScale * (el.y - 120) + state.viewportPanY) * unit
                // An element colour that does not parse is drawn white instead of failing.
                val color = try {
                    Color(android.graphics.Color.parseColor(el.color))
                } catch (e: Exception) {
                    Color.White
                }
                // Width and height follow the viewport scale only; pan moves position, not size.
                val w = el.width * state.viewportScale * unit
                val h = el.height * state.viewportScale * unit
                // Rects and lines are drawn with x,y as the top-left corner. Every other type is a
                // circle centred there with radius half the width, but at least 4px: width 4 at
                // scale 1 and unit 2.75 gives radius 5.5px.
                if (el.type == CustomClockElementType.SHAPE_RECT || el.type == CustomClockElementType.SHAPE_LINE) {
                    drawRect(color, Offset(x, y), Size(w, h))
                } else {
                    drawCircle(color, radius = maxOf(w / 2f, 4f), center = Offset(x, y))
                }
                // The selected element gets a yellow dot of 4 units on its anchor point, drawn
                // over its own shape.
                if (index == state.selectedElementIndex) {
                    drawCircle(Color.Yellow, radius = 4f * unit, center = Offset(x, y))
                }
            }
        }
    }
    // Reset is offered whether or not an element is selected.
    TextButton(onClick = ResetViewportLambda(viewModel)) { Text("Görünümü Sıfırla") }
}

/**
 * Shows every message present at once, in a fixed order. Only error and success have their own
 * dismiss buttons; save and load messages stay until the state drops them.
 */
@Composable
private fun StudioMessages(state: GifStudioState, viewModel: GifStudioViewModel) {
    Column {
        // While generating, a blank progress text falls back to a fixed label.
        if (state.isGenerating) Text(state.generationProgress.ifBlank { "GIF Hazırlanıyor..." })
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = ClearErrorAction(viewModel)) { Text("Tamam") }
        }
        state.successMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
            TextButton(onClick = ClearSuccessAction(viewModel)) { Text("Tamam") }
        }
        state.saveMessage?.let { Text(it) }
        state.loadMessage?.let { Text(it) }
        // A non-null preparedGifName shows the prepared GIF with a button that calls the clear
        // wrapper.
        state.preparedGifName?.let { name ->
            Row {
                Text("Hazır GIF: $name", modifier = Modifier.weight(1f))
                TextButton(onClick = ClearPreparedGifLambda(viewModel)) { Text("Kaldır") }
            }
        }
    }
}

/**
 * One chip per element, labelled by its text, or when that is blank by its type name without the
 * SHAPE_ prefix: SHAPE_RECT shows as RECT, while TIME stays TIME. Each click builds a fresh
 * SelectElementLambda and invokes it with the index.
 */
@Composable
private fun ElementRow(state: GifStudioState, viewModel: GifStudioViewModel) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(state.elements) { index, element ->
            FilterChip(
                selected = state.selectedElementIndex == index,
                onClick = { SelectElementLambda(viewModel).invoke(index) },
                label = { Text(element.base.text.ifBlank { element.base.type.name.removePrefix("SHAPE_") }) },
            )
        }
    }
}

@Composable
private fun SelectedElementPanel(state: GifStudioState, viewModel: GifStudioViewModel) {
    // With no selection the composable returns before drawing anything; the caller has already
    // checked that the index is in range.
    val element = state.elements[state.selectedElementIndex ?: return]
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        // Only TEXT elements get a text field; each keystroke copies the base with the new text
        // through updateSelectedElementBase.
        if (element.base.type == CustomClockElementType.TEXT) {
            OutlinedTextField(
                value = element.base.text,
                onValueChange = { text -> viewModel.updateSelectedElementBase { it.copy(text = text) } },
                label = { Text("Metin") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Element colour reuses the background palette and matches the element's colour string
            // exactly.
            items(BG_COLORS.size) { i ->
                FilterChip(
                    selected = element.base.color == BG_COLORS[i],
                    onClick = { viewModel.updateSelectedElementBase { it.copy(color = BG_COLORS[i]) } },
                    label = { Box(Modifier.size(16.dp).background(Color(android.graphics.Color.parseColor(BG_COLORS[i])))) },
                )
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per GifAnimationType entry in declaration order, selected when it equals
            // the element's animationType.
            items(GifAnimationType.values().size) { i ->
                val type = GifAnimationType.values()[i]
                FilterChip(
                    selected = element.animationType == type,
                    onClick = { UpdateSelectedElementAnimLambda(viewModel).invoke(type) },
                    label = { Text(type.label) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = ClearElementSelectionLambda(viewModel)) { Text("Bitti") }
            OutlinedButton(onClick = RemoveSelectedElementLambda(viewModel)) { Text("Sil") }
        }
    }
}
