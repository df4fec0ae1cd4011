package com.solletro.android.upload

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.ImageLoader
import com.solletro.android.friends.FriendViewModel
import com.solletro.android.stickers.StickerViewModel
import com.solletro.android.stickers.bgColorOptions
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Medya yükleme ekranı: resim, GIF veya sticker seçilir, önizlemede kadrajlanır ve cihaza yüklenir.
 * [isKundura] ekranı GIF kataloğu açık başlatır; [preselectedUri] verilirse o dosya seçili gelir.
 * [friendUserId] doluysa gönderim arkadaşa yapılır.
 */
@Composable
fun UploadScreen(
    mode: UploadMode,
    preselectedUri: Uri? = null,
    friendUserId: String = "",
    isKundura: Boolean = false,
    viewModel: UploadViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadState = viewModel.uploadState.collectAsState()
    val lastGifOpt = viewModel.lastGifOpt.collectAsState()

    val uploadMode = remember { mutableStateOf(mode) }
    val selectedFileUri = remember { mutableStateOf<Uri?>(null) }
    val fileSizeInfo = remember { mutableStateOf("") }
    val isFileSizeCmdError = remember { mutableStateOf(false) }
    val selectedGifSizeBytes = remember { mutableStateOf<Long?>(null) }
    val selectedGifWidth = remember { mutableStateOf<Int?>(null) }
    val selectedGifHeight = remember { mutableStateOf<Int?>(null) }
    val useOptimization = remember { mutableStateOf(false) }
    val gifMaxQuality = remember { mutableStateOf(false) }
    val originalChoiceUri = remember { mutableStateOf<String?>(null) }
    val gifSpeed = remember { mutableStateOf(100) }
    val gifLoopMode = remember { mutableStateOf(0) }
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val hasUserTransformed = remember { mutableStateOf(false) }
    val contentAspect = remember { mutableStateOf(1f) }
    val imageRotation = remember { mutableStateOf(0) }
    val pulseScale = remember { mutableFloatStateOf(1f) }
    val selectedBgColor = remember { mutableStateOf(bgColorOptions.first()) }
    val showStickerPickerDialog = remember { mutableStateOf(false) }
    val showGifCatalogDialog = remember { mutableStateOf(isKundura) }
    val isCatalogSelectionInProgress = remember { mutableStateOf(false) }
    val cameFromCatalog = remember { mutableStateOf(false) }
    val selectedCatalogItem = remember { mutableStateOf<GifCatalogItem?>(null) }
    val isCatalogFavorite = remember { mutableStateOf(false) }

    // A new file starts unframed; an error clears the selection so nothing can be uploaded.
    val applyFileSelectionResult: (Uri?, String, Boolean, Long?, Int?, Int?) -> Unit = { uri, info, isError, sizeBytes, gifW, gifH ->
        selectedFileUri.value = uri
        fileSizeInfo.value = info
        isFileSizeCmdError.value = isError
        selectedGifSizeBytes.value = sizeBytes
        selectedGifWidth.value = gifW
        selectedGifHeight.value = gifH
        scale.value = 1f
        offset.value = Offset.Zero
        hasUserTransformed.value = false
        imageRotation.value = 0
        contentAspect.value = if (gifW != null && gifH != null && gifW > 0 && gifH > 0) gifW.toFloat() / gifH else 1f
    }
    val fromGallery: (Uri?) -> Unit = { uri ->
        if (uri != null) {
            cameFromCatalog.value = false
            selectedCatalogItem.value = null
        }
        scope.launch { handleFileSelection(context, uri, uploadMode.value, UploadScreenFileSelectionCallback(applyFileSelectionResult)) }
    }
    val gifPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), fromGallery)
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), fromGallery)

    LaunchedEffect(preselectedUri) {
        if (preselectedUri != null) {
            handleFileSelection(context, preselectedUri, uploadMode.value, ImagePickerResultHandler(applyFileSelectionResult))
        }
    }

    val isGif = uploadMode.value == UploadMode.GIF
    val gifNeedsOptimization = isGif && selectedFileUri.value != null && (
        (selectedGifSizeBytes.value ?: 0L) > GIF_DIRECT_UPLOAD_LIMIT_BYTES ||
            (selectedGifWidth.value ?: 0) > 240 || (selectedGifHeight.value ?: 0) > 240 ||
            cameFromCatalog.value
        )
    val previewTransformApplied = hasUserTransformed.value &&
        (abs(scale.value - 1f) > 0.01f || offset.value != Offset.Zero)
    LaunchedEffect(gifNeedsOptimization) {
        resetGifOptimization(gifNeedsOptimization, useOptimization, originalChoiceUri)
    }

    val isFriendSendMode = friendUserId.isNotBlank()
    // Sending to a friend goes through the friends code; its list is read fresh for this screen.
    val friendViewModel: FriendViewModel? = if (isFriendSendMode) koinViewModel() else null
    val friends = friendViewModel?.friends?.collectAsState()
    LaunchedEffect(friendViewModel) { friendViewModel?.reloadFriendsBlocking() }
    val isUploadEnabled = selectedFileUri.value != null && !isFileSizeCmdError.value &&
        uploadState.value !is UploadScreenState.Uploading && !isCatalogSelectionInProgress.value
    val modeVisuals = uploadModeVisuals(uploadMode.value)
    val fileInfoTone = when {
        isFileSizeCmdError.value -> UploadBannerTone.Error
        gifNeedsOptimization -> UploadBannerTone.Warning
        else -> UploadBannerTone.Success
    }
    val previewCornerBadge = when (uploadMode.value) {
        UploadMode.GIF -> selectedGifWidth.value?.let { w -> "${w}×${selectedGifHeight.value ?: 0}" }
        UploadMode.IMAGE -> if (imageRotation.value != 0) "${imageRotation.value}°" else null
        UploadMode.STICKER -> selectedBgColor.value.label
    }
    val previewFooterText = if (abs(scale.value - 1f) > 0.01f) "Zoom ${"%.1f".format(scale.value)}x" else ""

    val uploadSelectedFileToEsp: (Boolean) -> Unit = { useOpt ->
        val uri = selectedFileUri.value
        val density = context.resources.displayMetrics.density
        when {
            uri == null -> Unit
            isFriendSendMode && friendViewModel != null -> {
                val friend = friends?.value?.firstOrNull { it.friendUserId == friendUserId }
                if (friend == null) {
                    viewModel.uiState = UploadScreenState.Error("Arkadaş bulunamadı.")
                } else scope.launch {
                    uploadSelectedFileToEsp(
                        viewModel, context, uri, useOpt || gifNeedsOptimization, friend, friendViewModel,
                        uploadMode, scale, offset, imageRotation, gifSpeed, gifLoopMode,
                        selectedBgColor.value.color.toArgb()
                    )
                }
            }
            uploadMode.value == UploadMode.STICKER -> scope.launch {
                viewModel.uiState = UploadScreenState.Uploading("Sticker hazırlanıyor...")
                val bytes = MediaProcessingUtils.buildFinalStickerBytesForCurrentSettings(
                    context = context,
                    uri = uri,
                    zoom = scale.value,
                    offset = offset.value,
                    backgroundColor = selectedBgColor.value.color.toArgb(),
                    onProgress = UploadStateBytesHandler(viewModel)
                )
                if (bytes == null) {
                    viewModel.uiState = UploadScreenState.Error("Medya işlenemedi")
                } else {
                    viewModel.uploadPreparedStickerBytesToDevice(bytes, gifSpeed.value, gifLoopMode.value)
                }
            }
            else -> viewModel.uploadFileFromUri(
                context = context,
                uri = uri,
                speed = gifSpeed.value,
                loopMode = gifLoopMode.value,
                zoom = scale.value,
                panX = offset.value.x / density,
                panY = offset.value.y / density,
                useOptimization = useOpt || gifNeedsOptimization,
                rotation = imageRotation.value,
                gifMaxQuality = gifMaxQuality.value
            )
        }
    }

    val sectionContent = UploadSectionCardContent(
        fileInfoTone = fileInfoTone,
        previewAccentColor = modeVisuals.accent,
        context = context,
        previewAccentSecondary = modeVisuals.accentSecondary,
        selectedFileUri = selectedFileUri,
        modeVisuals = modeVisuals,
        previewCornerBadge = previewCornerBadge,
        previewFooterText = previewFooterText,
        uploadMode = uploadMode,
        selectedBgColor = selectedBgColor,
        hasUserTransformed = hasUserTransformed,
        scale = scale,
        offset = offset,
        contentAspect = contentAspect,
        gifPickerLauncher = gifPickerLauncher,
        imagePickerLauncher = imagePickerLauncher,
        showStickerPickerDialog = showStickerPickerDialog,
        imageRotation = imageRotation,
        pulseScale = pulseScale,
        fileSizeInfo = fileSizeInfo,
        showGifCatalogShortcut = isGif,
        previewTransformApplied = previewTransformApplied,
        gifNeedsOptimization = gifNeedsOptimization,
        uploadState = uploadState,
        isCatalogSelectionInProgress = isCatalogSelectionInProgress,
        showGifCatalogDialog = showGifCatalogDialog,
        useOptimization = useOptimization,
        gifMaxQuality = gifMaxQuality,
        originalChoiceUri = originalChoiceUri,
        gifSpeed = gifSpeed,
        gifLoopMode = gifLoopMode,
        isFriendSendMode = isFriendSendMode,
        isUploadEnabled = isUploadEnabled,
        uploadSelectedFileToEsp = uploadSelectedFileToEsp,
        cameFromCatalog = cameFromCatalog,
        selectedCatalogItem = selectedCatalogItem,
        isCatalogFavorite = isCatalogFavorite,
    )

    Scaffold(
        topBar = { TopAppBar(title = { Text(modeVisuals.studioTitle) }) },
        containerColor = appBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column {
                Text(modeVisuals.heroTitle, style = MaterialTheme.typography.titleLarge, color = appPrimaryText)
                Text(modeVisuals.heroSubtitle, style = MaterialTheme.typography.bodyMedium, color = appSecondaryText)
            }
            if (mode != UploadMode.STICKER) {
                Card(
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurface)
                ) {
                    UploadModeContentTab(
                        uploadMode = uploadMode,
                        selectedFileUri = selectedFileUri,
                        fileSizeInfo = fileSizeInfo,
                        isFileSizeCmdError = isFileSizeCmdError,
                        selectedGifSizeBytes = selectedGifSizeBytes,
                        selectedGifWidth = selectedGifWidth,
                        selectedGifHeight = selectedGifHeight,
                        showGifCatalogDialog = showGifCatalogDialog
                    )
                }
            }
            UploadSectionCard(title = "Önizleme") { sectionContent(this) }
            if (isGif) {
                UploadSectionCard(title = "GIF ayarları") { sectionContent.gifSettings(this) }
            }
            UploadSectionCard(title = if (isFriendSendMode) "Gönder" else "Yükle") { sectionContent.uploadActions(this) }

            when (val state = uploadState.value) {
                is UploadScreenState.Uploading -> UploadProgressCard(state.message, state.timing, Modifier.fillMaxWidth())
                is UploadScreenState.Success -> UploadInlineMessage(
                    text = if (isFriendSendMode) "Gönderildi!" else "Yükleme tamamlandı!",
                    icon = Icons.Default.CheckCircle,
                    tone = UploadBannerTone.Success,
                    modifier = Modifier.fillMaxWidth()
                )
                is UploadScreenState.Error -> UploadInlineMessage(
                    text = state.message,
                    icon = Icons.Default.ErrorOutline,
                    tone = UploadBannerTone.Error,
                    modifier = Modifier.fillMaxWidth()
                )
                UploadScreenState.Idle -> Unit
            }

            lastGifOpt.value?.let { info ->
                // The saving is the share of the original size that the optimised file no longer needs.
                val ratio = if (info.originalBytes > 0) (1.0 - info.finalBytes.toDouble() / info.originalBytes) * 100.0 else 0.0
                val stageTxt = if (info.stage > 0) "Aşama ${info.stage}/4 ile optimize edildi" else "Web motoruyla optimize edildi"
                Card(colors = CardDefaults.cardColors(containerColor = appSurface)) {
                    UploadScreenCardContent(stageTxt, info, ratio, viewModel)
                }
            }
        }
    }

    GifCatalogPickerDialog(
        visible = showGifCatalogDialog.value,
        selectionInProgress = isCatalogSelectionInProgress.value,
        onDismiss = { showGifCatalogDialog.value = false },
        onPick = { item ->
            scope.launch {
                downloadCatalogPick(
                    context, item, isCatalogSelectionInProgress, showGifCatalogDialog, cameFromCatalog,
                    selectedCatalogItem, isCatalogFavorite, applyFileSelectionResult, useOptimization, originalChoiceUri
                )
            }
        },
        onOptimizeOnly = { item ->
            scope.launch {
                downloadCatalogOptimizeOnly(
                    context, item, isCatalogSelectionInProgress, showGifCatalogDialog, cameFromCatalog,
                    selectedCatalogItem, isCatalogFavorite, selectedFileUri, fileSizeInfo, isFileSizeCmdError,
                    selectedGifSizeBytes, selectedGifWidth, selectedGifHeight, scale, offset, useOptimization, originalChoiceUri
                )
            }
        }
    )

    if (showStickerPickerDialog.value) {
        StickerPickerDialog(
            onDismiss = { showStickerPickerDialog.value = false },
            onPick = { uri ->
                showStickerPickerDialog.value = false
                scope.launch { handleFileSelection(context, uri, UploadMode.STICKER, applyFileSelectionResult) }
            }
        )
    }
}

/** Taranan stickerlar arasından seçim penceresi; liste boşsa tarama başlatır. */
@Composable
private fun StickerPickerDialog(onDismiss: () -> Unit, onPick: (Uri) -> Unit) {
    val stickerViewModel: StickerViewModel = koinViewModel()
    val context = LocalContext.current
    val stickers = stickerViewModel.stickers.collectAsState()
    val staticImageLoader = remember(context) { ImageLoader(context) }
    LaunchedEffect(Unit) {
        if (stickers.value.isEmpty()) stickerViewModel.scanStickers(context)
    }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = appBackground)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Sticker seç", style = MaterialTheme.typography.titleMedium, color = appPrimaryText)
                if (stickers.value.isEmpty()) {
                    Text(
                        "Sticker bulunamadı. Sticker ekranından bir klasör seçebilirsin.",
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = appSecondaryText
                    )
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    stickerPickerGridContent(stickers, stickerViewModel, context, onPick, staticImageLoader)
                }
                TextButton(onClick = onDismiss) { Text("Kapat", color = appAccent) }
            }
        }
    }
}
