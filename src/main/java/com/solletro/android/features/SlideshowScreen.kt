/*
 * Builds the slideshow setup screen: the user picks up to five images, sets a per-slide wait time
 * and a shuffle flag, can adjust each image's zoom, rotation and pan, and then sends everything to
 * the view model for upload. The selection, the settings and the per-image transforms live in
 * remembered state inside SlideshowScreen. Transforms are stored in a map keyed by each image's
 * position in the selection, so removing an image must shift the keys of the images after it. The
 * view model's uiState drives the result dialogs, the snackbar and the busy card, and each of
 * these hands control back by calling resetState(). SlideImagePreviewDialog starts from a stored
 * transform, edits a local copy with multi-touch gestures, and returns the result only when the
 * user confirms.
 */
package com.solletro.android.features

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.solletro.android.ui.theme.AppAccentOrange
import com.solletro.android.ui.theme.AppBackground
import com.solletro.android.ui.theme.AppDivider
import com.solletro.android.ui.theme.AppInput
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppRed
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.ui.theme.AppSurface
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

private const val SHOW_ADVANCED_SLIDESHOW_EFFECTS = false

/**
 * Top-level composable for the screen; every piece of user input is held here in remembered state,
 * and the view model is only called to save settings, upload, or clear a finished result state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SlideshowScreen(
    navController: NavController,
    viewModel: SlideshowViewModel = koinViewModel(),
) {
    // Collected as Compose state, so each new view model state recomposes the screen and can show
    // a result dialog, the snackbar or the busy card.
    val uiState by viewModel.uiState.collectAsState()
    // Image count the view model reports as already saved; used as the count for settings-only
    // saves while no images are selected locally.
    val savedSlideCount by viewModel.savedSlideCount.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }

    // Ordered local selection, capped at 5 by the picker callback; a URI's position in this list
    // is its slide number and its key in slideTransforms.
    var selectedUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Wait time in seconds, kept as a Float and truncated with toInt() for display, saving and
    // upload; the dialog only accepts whole values from 1 to 3600.
    var interval by remember { mutableStateOf(5f) }
    // A value of 0 is never kept: the reset effect below turns it into 1, and effectiveTransition
    // also maps it to 1 for any save made before that effect runs.
    var transition by remember { mutableStateOf(1) }
    var shuffle by remember { mutableStateOf(false) }
    var scaleUp by remember { mutableStateOf(false) }
    // Zoom, rotation and pan per image, keyed by list position; images without an entry are
    // uploaded without a transform.
    var slideTransforms by remember { mutableStateOf<Map<Int, SlideTransform>>(emptyMap()) }
    // While non-null, the preview dialog at the bottom of the screen is shown for this URI.
    var previewImageUri by remember { mutableStateOf<Uri?>(null) }
    // Position of the previewed image; the confirmed transform is stored under this key.
    var previewImageIndex by remember { mutableStateOf(0) }
    var showDurationDialog by remember { mutableStateOf(false) }
    // Raw text of the duration field; it is filled with the current interval each time the dialog
    // opens.
    var durationInput by remember { mutableStateOf("") }

    // Value that is actually saved or uploaded, so a transient 0 never reaches the view model.
    val effectiveTransition = if (transition == 0) 1 else transition
    // Scale-up is always sent as false, whatever the scaleUp state holds.
    val effectiveScaleUp = false

    // Local selection wins over the saved count: with 3 images picked and 5 saved the count is 3;
    // with nothing picked it is 5.
    val effectiveCount = if (selectedUris.isNotEmpty()) selectedUris.size else savedSlideCount

    // Reset transition and scale-up to the values this screen supports.
    LaunchedEffect(transition, scaleUp) {
        // Writing these values changes the keys of this effect and restarts it once; on the second
        // run both checks fail, so the effect does nothing more.
        if (transition == 0) transition = 1
        if (scaleUp) scaleUp = false
    }

    // Auto-save config preferences silently 1.5 s after the user stops making adjustments.
    // Only fires when there is at least one image.
    LaunchedEffect(interval, shuffle, transition, scaleUp) {
        // effectiveCount is read but is not a key, so adding or removing images alone does not
        // trigger a save; only a change to interval, shuffle, transition or scaleUp does.
        if (effectiveCount > 0) {
            // Any key change during this wait cancels the coroutine, so a run of quick edits
            // produces a single save with the last values.
            delay(1500) // debounce
            viewModel.saveConfigOnly(
                interval = interval.toInt(),
                transition = effectiveTransition,
                count = effectiveCount,
                shuffle = shuffle,
                scaleUp = effectiveScaleUp,
            )
        }
    }

    // The system picker returns at most 5 URIs per launch; an empty result, such as a cancelled
    // picker, leaves the selection unchanged.
    val multiplePhotoPickerLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = 5),
        ) { uris ->
            if (uris.isNotEmpty()) {
                // New picks are added after the existing ones, duplicates are dropped, and the
                // list is cut to 5. For example, 3 existing images plus 4 new ones, one of them a
                // duplicate, give 6 distinct URIs, and only the first 5 are kept.
                selectedUris = (selectedUris + uris).distinct().take(5)
            }
        }

    // Snackbar once the config has been applied
    LaunchedEffect(uiState) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so resetState() runs
        // only after it has been shown.
        if (uiState is SlideshowUiState.ConfigSaved) {
            snackbarHostState.showSnackbar(
                message = "Ayarlar ESP32'ye uygulandı ✓",
                duration = SnackbarDuration.Short,
            )
            viewModel.resetState()
        }
    }

    // ── Duration picker dialog ─────────────────────────────────────────────────
    if (showDurationDialog) {
        // Dismissing by tapping outside or pressing cancel closes the dialog without changing
        // interval.
        AlertDialog(
            onDismissRequest = { showDurationDialog = false },
            title = { Text("Bekleme Süresi") },
            text = {
                Column {
                    Text(
                        "Saniye cinsinden girin (1 – 3600):",
                        color = AppSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The number keyboard is only a hint, so any text can reach durationInput; it
                    // is checked only when the user confirms.
                    OutlinedTextField(
                        value = durationInput,
                        onValueChange = { durationInput = it },
                        label = { Text("Saniye") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = AppPrimaryText,
                            unfocusedTextColor = AppPrimaryText,
                            focusedBorderColor = AppAccentOrange,
                            unfocusedBorderColor = AppDivider,
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val parsed = durationInput.toIntOrNull()
                    if (parsed != null && parsed in 1..3600) {
                        // Input that does not parse or is out of range, such as "0", "abc" or
                        // "4000", is silently ignored, and the dialog still closes.
                        interval = parsed.toFloat()
                    }
                    showDurationDialog = false
                }) { Text("Tamam", color = AppAccentOrange, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showDurationDialog = false }) {
                    Text("İptal", color = AppSecondaryText)
                }
            },
            containerColor = AppSurface,
        )
    }

    // True while the view model is uploading, deleting or saving settings; the upload button is
    // then replaced by a progress card.
    val isBusy = uiState is SlideshowUiState.Uploading ||
        uiState is SlideshowUiState.Deleting ||
        uiState is SlideshowUiState.SavingConfig

    // ── Result dialogs ─────────────────────────────────────────────────────────

    when (val state = uiState) {
        is SlideshowUiState.Success, is SlideshowUiState.SuccessWithSkipped -> {
            // Only the SuccessWithSkipped state has a skipped count; plain Success counts as 0 and
            // shows the message with the selected image count.
            val skippedCount = if (state is SlideshowUiState.SuccessWithSkipped) state.skippedCount else 0
            // Both dismissal paths call resetState(), which moves uiState away from the success
            // states, and that recomposition removes this dialog.
            AlertDialog(
                onDismissRequest = { viewModel.resetState() },
                title = { },
                text = {
                    Text(
                        if (skippedCount > 0)
                            "Slayt gösterisi yüklendi. $skippedCount resim işlenemediği için atlandı."
                        else
                            "Slayt gösterisi (${selectedUris.size} resim) ESP32'ye yüklendi!",
                        color = AppSecondaryText,
                    )
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.resetState() }) {
                        Text("Tamam", color = AppAccentOrange, fontWeight = FontWeight.Bold)
                    }
                },
                containerColor = AppSurface,
            )
        }
        is SlideshowUiState.Error -> {
            // Shows the view model's error message as is; closing the dialog clears the error
            // through resetState().
            AlertDialog(
                onDismissRequest = { viewModel.resetState() },
                title = { Text("Hata", color = AppRed) },
                text = { Text(state.message, color = AppSecondaryText) },
                confirmButton = {
                    TextButton(onClick = { viewModel.resetState() }) {
                        Text("Tamam", color = AppAccentOrange, fontWeight = FontWeight.Bold)
                    }
                },
                containerColor = AppSurface,
            )
        }
        else -> Unit
    }

    // ── Main scaffold ──────────────────────────────────────────────────────────

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    TextButton(onClick = { navController.popBackStack() }) { Text("← Geri") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppBackground),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppBackground,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // ── Images section ─────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Resimler",
                    color = AppSecondaryText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Selected count against the cap of 5, shown in the accent color once at least one
                // image is chosen.
                Text(
                    "${selectedUris.size} / 5",
                    color = if (selectedUris.isNotEmpty()) AppAccentOrange else AppSecondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))

            // Horizontal scrollable row of image thumbnails
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(130.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // + Ekle button
                item {
                    // The first item of the row is always the add card; each launch opens the
                    // picker for images only, and the merge in the picker callback keeps the total
                    // at 5.
                    Card(
                        modifier = Modifier
                            .size(120.dp)
                            .clickable {
                                multiplePhotoPickerLauncher.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = AppSurface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text("+", color = AppAccentOrange, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                            Text("Ekle", color = AppSecondaryText, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }

                // Image thumbnails — 120 dp each
                itemsIndexed(selectedUris) { index, uri ->
                    Box(modifier = Modifier.size(120.dp)) {
                        // Tapping a thumbnail opens the preview editor for that image and records
                        // its position so the confirmed transform lands under the right key.
                        Card(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable { previewImageUri = uri; previewImageIndex = index },
                            shape = RoundedCornerShape(12.dp),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        ) {
                            AsyncImage(
                                model = uri,
                                contentDescription = "Resim ${index + 1}",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }

                        // Index badge bottom-center
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 6.dp)
                                .background(AppBackground.copy(alpha = 0.75f), RoundedCornerShape(8.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        ) {
                            Text("${index + 1}", color = Color.White, fontSize = 11.sp)
                        }

                        // Delete button (top-left)
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .size(24.dp)
                                .background(AppBackground.copy(alpha = 0.75f), RoundedCornerShape(50))
                                .clickable {
                                    // Removes the image at this position; the later images move
                                    // down one slot, so their transform keys must move with them.
                                    selectedUris = selectedUris.toMutableList().also { it.removeAt(index) }
                                    // Drops the removed image's transform and shifts the higher
                                    // keys down by one. For example, removing index 1 from
                                    // transforms keyed {0, 1, 2} leaves {0, 1}, where the new key
                                    // 1 holds the transform that was under key 2.
                                    slideTransforms = slideTransforms.filterKeys { it != index }
                                        .mapKeys { if (it.key > index) it.key - 1 else it.key }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("×", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Reset all button
            if (selectedUris.isNotEmpty()) {
                // Shown only while images are selected; with no selection the clear action would
                // have nothing to clear.
                Spacer(Modifier.height(4.dp))
                // Clears the selection and its transforms. Afterwards, effectiveCount falls back to
                // savedSlideCount and the bottom button becomes the disabled placeholder.
                TextButton(
                    onClick = { selectedUris = emptyList(); slideTransforms = emptyMap() },
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                ) {
                    Text("Tümünü Sıfırla", color = AppRed, style = MaterialTheme.typography.labelSmall)
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── Bordered Settings section ───────────────────────────────────────
            Text(
                "Ayarlar",
                color = AppSecondaryText,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, AppDivider, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppSurface),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column {
                    // Values of 60 s or more are shown in minutes, with zero-padded seconds when
                    // needed: 90 gives "1:30 dk", 120 gives "2 dk", and 45 gives "45 sn".
                    val durationDisplay = if (interval >= 60f) {
                        val mins = (interval / 60).toInt(); val secs = (interval % 60).toInt()
                        if (secs == 0) "$mins dk" else "$mins:${"%02d".format(secs)} dk"
                    } else "${interval.toInt()} sn"
                    // Duration row (tappable → popup)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The field opens with the current whole-second value, so
                                // confirming without editing keeps the same interval.
                                durationInput = interval.toInt().toString()
                                showDurationDialog = true
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Bekleme Süresi", color = AppPrimaryText, style = MaterialTheme.typography.bodyLarge)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                durationDisplay,
                                color = AppAccentOrange,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.Bold,
                            )
                            Text("›", color = AppSecondaryText, fontSize = 18.sp)
                        }
                    }
                    HorizontalDivider(color = AppDivider, thickness = 1.dp)
                    // Shuffle row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Karıştır (Shuffle)", color = AppPrimaryText, style = MaterialTheme.typography.bodyLarge)
                        // Toggling changes shuffle, which is a key of the auto-save effect, so a
                        // settings save follows 1.5 s later if there is at least one image.
                        Switch(
                            checked = shuffle,
                            onCheckedChange = { shuffle = it },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = AppAccentOrange,
                            ),
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // ── Upload / busy button ───────────────────────────────────────────
            if (isBusy) {
                // Replaces the action button while the view model works, so a second upload cannot
                // be started in the meantime.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, AppDivider, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = AppSurface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(
                            color = AppAccentOrange,
                            modifier = Modifier.size(32.dp),
                            strokeWidth = 3.dp,
                        )
                        // The message follows the current busy state; the empty case is not
                        // reached because isBusy is true only for the three states listed.
                        Text(
                            when (uiState) {
                                is SlideshowUiState.Uploading -> "Slayt gösterisi gönderiliyor..."
                                is SlideshowUiState.Deleting -> "Eski resimler siliniyor..."
                                is SlideshowUiState.SavingConfig -> "Ayarlar uygulanıyor..."
                                else -> ""
                            },
                            color = AppPrimaryText,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else if (selectedUris.isNotEmpty()) {
                // Sends the current selection, settings and per-position transforms in one call;
                // the interval is truncated to whole seconds and the transition and scale-up use
                // their effective values.
                Button(
                    onClick = {
                        viewModel.uploadSlideshow(
                            context,
                            selectedUris,
                            interval.toInt(),
                            effectiveTransition,
                            shuffle,
                            effectiveScaleUp,
                            slideTransforms,
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppAccentOrange,
                        disabledContainerColor = AppDivider,
                        disabledContentColor = AppSecondaryText,
                    ),
                    enabled = !isBusy,
                ) {
                    Text("✓  Uygula & Yükle", fontWeight = FontWeight.Bold)
                }
            } else {
                // Disabled placeholder shown when nothing is selected, so an upload cannot be
                // started without images.
                OutlinedButton(
                    onClick = { },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = false,
                    shape = RoundedCornerShape(14.dp),
                    border = ButtonDefaults.outlinedButtonBorder.copy(width = 1.dp),
                ) {
                    Text("Resim Ekleyin")
                }
            }

            Spacer(Modifier.height(16.dp))
        }
    }

    // ── Image preview dialog ──────────────────────────────────────────────────
    previewImageUri?.let { uri ->
        val savedTransform = slideTransforms[previewImageIndex]
        // Images with no stored transform open at scale 1, no rotation and no offset. Confirming
        // stores the new transform under the preview index and closes the dialog, while dismissing
        // closes it and keeps the previous transform.
        SlideImagePreviewDialog(
            viewModel = viewModel,
            uri = uri,
            index = previewImageIndex,
            initialScale = savedTransform?.scale ?: 1.0f,
            initialRotation = savedTransform?.rotation ?: 0f,
            initialOffset = Offset(savedTransform?.offsetX ?: 0f, savedTransform?.offsetY ?: 0f),
            onDismiss = { previewImageUri = null },
            onConfirm = { s, r, o ->
                slideTransforms = slideTransforms + (previewImageIndex to
                    SlideTransform(scale = s, rotation = r, offsetX = o.x, offsetY = o.y))
                previewImageUri = null
            },
        )
    }
}

/**
 * Interactive image preview dialog.
 *
 * The caller passes [initialScale], [initialRotation], and [initialOffset]
 * to restore previous transforms; [onConfirm] receives the adjusted values.
 */
@Composable
private fun SlideImagePreviewDialog(
    viewModel: SlideshowViewModel,
    uri: Uri,
    index: Int,
    initialScale: Float = 1f,
    initialRotation: Float = 0f,
    initialOffset: Offset = Offset.Zero,
    onDismiss: () -> Unit,
    onConfirm: (scale: Float, rotation: Float, offset: Offset) -> Unit = { _, _, _ -> },
) {
    // Context of the composition that hosts the dialog.
    val context = LocalContext.current

    // The initial values seed local state only when the dialog enters composition; gestures change
    // this copy, and the caller sees the values only through onConfirm.
    var scale by remember { mutableFloatStateOf(initialScale) }
    var rotation by remember { mutableFloatStateOf(initialRotation) }
    var offset by remember { mutableStateOf(initialOffset) }
    // Measured size of the preview box in pixels; it stays at IntSize.Zero until the first layout
    // pass and is used to limit panning.
    var previewSize by remember { mutableStateOf(IntSize.Zero) }

    // With the platform default width turned off, the card's fillMaxWidth(0.92f) sets the dialog
    // width instead of the system dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = AppSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Görsel ${index + 1} – Düzenle",
                        color = AppPrimaryText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, "Kapat", tint = AppSecondaryText)
                    }
                }

                HorizontalDivider(color = AppDivider)

                // Kamera 4:3 önizleme
                // SubcomposeAsyncImage + fillMaxSize kırpma yapar; bu yüzden gri alan oluşmaz
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
                        .onSizeChanged { previewSize = it },
                ) {
                    // The transformable gesture handler sits before graphicsLayer in the modifier
                    // chain, so touches are read against the untransformed image bounds while only
                    // the drawing is scaled, rotated and moved.
                    SubcomposeAsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(uri)
                            .crossfade(true)
                            .build(),
                        contentDescription = "Resim ${index + 1} önizleme",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .transformable(
                                state = rememberTransformableState { scaleChange, offsetChange, rotationChange ->
                                    val maxPanX = previewSize.width * 0.6f * (scale * scaleChange).coerceAtLeast(1f)
                                    // The pan limit is 60% of the preview box times the
                                    // accumulated scale, taken as at least 1. For example, a 400 px
                                    // wide box with no zoom allows ±240 px. Until
                                    // the first layout, previewSize is zero, which pins the offset
                                    // to 0.
                                    val maxPanY = previewSize.height * 0.6f * (scale * scaleChange).coerceAtLeast(1f)
                                    // Each pinch multiplies the accumulated scale and then clamps
                                    // it to 0.1 to 8. For example, 7.0 times 1.5 would give 10.5
                                    // and is held at 8.0.
                                    val newScale = (scale * scaleChange).coerceIn(0.1f, 8.0f) // %10 - %800
                                    scale = newScale
                                    // Rotation is not bounded or wrapped, so turning past a full
                                    // circle gives values such as 370 degrees.
                                    rotation += rotationChange
                                    // The pan is clamped on every gesture event, so the image
                                    // cannot be dragged beyond the limits computed above.
                                    offset = Offset(
                                        x = (offset.x + offsetChange.x).coerceIn(
                                            -maxPanX,
                                            maxPanX,
                                        ),
                                        y = (offset.y + offsetChange.y).coerceIn(
                                            -maxPanY,
                                            maxPanY,
                                        ),
                                    )
                                },
                            )
                            .graphicsLayer(
                                scaleX = scale,
                                scaleY = scale,
                                rotationZ = rotation,
                                translationX = offset.x,
                                translationY = offset.y,
                            ),
                        loading = {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(AppInput),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(
                                    color = AppAccentOrange,
                                    modifier = Modifier.size(40.dp),
                                    strokeWidth = 3.dp,
                                )
                            }
                        },
                        error = {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(AppSurface),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(
                                        Icons.Default.Photo,
                                        contentDescription = null,
                                        tint = AppSecondaryText,
                                        modifier = Modifier.size(64.dp),
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Text("Görsel yüklenemedi", color = AppSecondaryText)
                                }
                            }
                        },
                    )

                    // Overlay button that restores scale 1, no rotation and no offset in this
                    // dialog only; nothing reaches the caller until confirm.
                    IconButton(
                        onClick = { scale = 1f; rotation = 0f; offset = Offset.Zero },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(50))
                            .size(36.dp),
                    ) {
                        Icon(Icons.Default.Close, "Sıfırla", tint = Color.White, modifier = Modifier.size(20.dp))
                    }

                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp)
                            .background(AppBackground.copy(alpha = 0.75f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            "Sıkıştır / Uzat / Döndür",
                            color = Color.White,
                            fontSize = 10.sp,
                        )
                    }
                }

                // Scale + Rotation display
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Truncated percentage, so a scale of 1.004 shows as 100 and counts as normal
                    // for the label and for the reset button.
                    val pct = (scale * 100).toInt()
                    val scaleLabel = when {
                        pct == 100 -> "Boyut: %100 (normal)"
                        pct > 100 -> "Boyut: %$pct  ↑ büyütülmüş"
                        else -> "Boyut: %$pct  ↓ küçültülmüş"
                    }
                    Text(scaleLabel, color = AppSecondaryText, style = MaterialTheme.typography.bodySmall)
                    // The reset text button checks only scale and rotation; a pan on its own does
                    // not show it, but the overlay reset button still clears it.
                    if (pct != 100 || rotation != 0f) {
                        TextButton(onClick = { scale = 1f; rotation = 0f; offset = Offset.Zero }) {
                            Text("Sıfırla", color = AppAccentOrange, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Show rotation if rotated
                if (rotation != 0f) {
                    val rotLabel = when {
                        // The sign selects the direction wording and the magnitude is printed
                        // rounded to whole degrees: -30.4 is shown as 30 degrees counterclockwise.
                        rotation > 0 -> "Döndürme: saat yönünde %.0f°".format(rotation)
                        else -> "Döndürme: saat yönünün tersine %.0f°".format(-rotation)
                    }
                    Text(
                        rotLabel,
                        color = AppSecondaryText,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 4.dp),
                    )
                }

                HorizontalDivider(color = AppDivider)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).height(48.dp),
                        border = BorderStroke(1.dp, AppDivider),
                    ) {
                        Text("İptal")
                    }
                    // Passes the current local values to the caller; both cancel and the close
                    // icon call onDismiss and discard the edits.
                    Button(
                        onClick = { onConfirm(scale, rotation, offset) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AppAccentOrange),
                    ) {
                        Text("✓  Onayla", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
