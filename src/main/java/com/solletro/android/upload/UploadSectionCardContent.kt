/*
 * Draws the upload card of a Compose screen: a preview box for the chosen GIF, image or sticker,
 * the GIF playback choices, and the upload and picker buttons. UploadSectionCardContent gets every
 * value as a constructor argument. Its MutableState handles are shared with the caller, so taps
 * and gestures here write straight into state the caller also reads, and recomposition brings the
 * new values back in. Pickers and dialogs are only started from here. The picked Uri comes back
 * through selectedFileUri, which switches the preview from its placeholder to the image. The
 * caller runs invoke, gifSettings and uploadActions inside its own column, and they need no fixed
 * order.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import coil.size.Size
import com.solletro.android.stickers.BgColorOption
import com.solletro.android.stickers.bgColorOptions
import com.solletro.android.ui.theme.appAccentPurple
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import java.io.File

/**
 * Renders the upload preview card from state handles that the caller owns. The code here writes
 * scale, offset, hasUserTransformed, imageRotation, selectedBgColor and showStickerPickerDialog.
 * The preview section is [invoke]; [gifSettings] holds the GIF quality, speed and mode choices and
 * [uploadActions] the upload and picker buttons.
 */
internal class UploadSectionCardContent(
    private val fileInfoTone: UploadBannerTone,
    private val previewAccentColor: Color,
    private val context: Context,
    private val previewAccentSecondary: Color,
    private val selectedFileUri: MutableState<Uri?>,
    private val modeVisuals: UploadModeVisuals,
    private val previewCornerBadge: String?,
    private val previewFooterText: String,
    private val uploadMode: MutableState<UploadMode>,
    private val selectedBgColor: MutableState<BgColorOption>,
    private val hasUserTransformed: MutableState<Boolean>,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val contentAspect: MutableState<Float>,
    private val gifPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val showStickerPickerDialog: MutableState<Boolean>,
    private val imageRotation: MutableState<Int>,
    private val pulseScale: State<Float>,
    private val fileSizeInfo: MutableState<String>,
    private val showGifCatalogShortcut: Boolean,
    private val previewTransformApplied: Boolean,
    private val gifNeedsOptimization: Boolean,
    private val uploadState: State<UploadScreenState>,
    private val isCatalogSelectionInProgress: MutableState<Boolean>,
    private val showGifCatalogDialog: MutableState<Boolean>,
    private val useOptimization: MutableState<Boolean>,
    private val gifMaxQuality: MutableState<Boolean>,
    private val originalChoiceUri: MutableState<String?>,
    private val gifSpeed: MutableState<Int>,
    private val gifLoopMode: MutableState<Int>,
    private val isFriendSendMode: Boolean,
    private val isUploadEnabled: Boolean,
    private val uploadSelectedFileToEsp: (Boolean) -> Unit,
    private val cameFromCatalog: MutableState<Boolean>,
    private val selectedCatalogItem: MutableState<GifCatalogItem?>,
    private val isCatalogFavorite: MutableState<Boolean>,
) {
    // Lays out, top to bottom: the gesture hint row and the square preview with its tap,
    // double-tap and pinch handlers. Below them come the rotate buttons in IMAGE mode, the
    // background swatches in STICKER mode, and the file size message when there is one.
    @Composable
    operator fun invoke(uploadSectionCard: ColumnScope) {
        // The three hint cards each take weight(1f), so they split the row width evenly; their
        // icons match the tap, drag and double-tap handlers on the canvas below.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GestureHintCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.TouchApp,
                title = "Dokun",
                desc = "Dosya seç",
                accent = previewAccentColor,
            )
            GestureHintCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.OpenWith,
                title = "Sürükle",
                desc = "Kadrajla",
                accent = previewAccentColor,
            )
            GestureHintCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Refresh,
                title = "Çift dokun",
                desc = "Sıfırla",
                accent = previewAccentColor,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The frame is a fixed 286dp square whatever the screen width; the inner canvas size
            // below is derived from it.
            val displaySizeDp = 286.dp

            // Loader with a decoder that can play animated GIFs
            val imageLoader = remember(context) {
                // Because of remember(context), the loader is built once per Context instead of
                // anew on every recomposition.
                ImageLoader.Builder(context)
                    .components {
                        // ImageDecoderDecoder relies on the platform ImageDecoder, which exists
                        // only from API 28 (P); older devices use Coil's GifDecoder so GIFs still
                        // animate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            add(ImageDecoderDecoder.Factory())
                        } else {
                            add(GifDecoder.Factory())
                        }
                    }
                    .build()
            }

            // The shadow grows from 10dp to 20dp once a file is selected. The clip comes before
            // the background so the gradient takes the 30dp rounded shape, and the border is drawn
            // on top with the same shape.
            Box(
                modifier = Modifier
                    .size(displaySizeDp)
                    .shadow(
                        if (selectedFileUri.value != null) 20.dp else 10.dp,
                        RoundedCornerShape(30.dp),
                        ambientColor = previewAccentColor.copy(alpha = 0.25f),
                        spotColor = previewAccentColor.copy(alpha = 0.35f),
                    )
                    .clip(RoundedCornerShape(30.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(Color(0xFF17181E), Color(0xFF0E1015)),
                        ),
                    )
                    .border(
                        width = 1.5.dp,
                        brush = Brush.linearGradient(
                            colors = listOf(
                                previewAccentColor.copy(alpha = 0.78f),
                                previewAccentSecondary.copy(alpha = 0.55f),
                            ),
                        ),
                        shape = RoundedCornerShape(30.dp),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // matchParentSize lays the radial glow over the whole frame without taking part in
                // the frame's measurement.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    previewAccentColor.copy(alpha = 0.18f),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )

                // The mode label always sits top-left; the corner badge below is drawn only when
                // previewCornerBadge is non-null.
                PreviewBadge(
                    label = modeVisuals.previewLabel,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 14.dp, top = 14.dp),
                )

                // Unlike the mode badge, this one uses a faint white border and plain white text.
                previewCornerBadge?.let { badge ->
                    PreviewBadge(
                        label = badge,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 14.dp, end = 14.dp),
                        borderColor = Color.White.copy(alpha = 0.14f),
                        textColor = Color.White,
                    )
                }

                // isSticker only picks the canvas background; the tap handler checks uploadMode
                // again on each tap.
                val isSticker = uploadMode.value == UploadMode.STICKER
                // 286dp minus 42dp gives a 244dp canvas, leaving 21dp of frame on each side for
                // the badges.
                val canvasSizeDp = displaySizeDp - 42.dp // Internal canvas size

                // The canvas clips its content to 20dp rounded corners, so a zoomed or panned
                // preview is cut at its edge instead of spilling over the frame. Both pointerInput
                // blocks are keyed on Unit, so their coroutines start once and are not restarted
                // on recomposition. They stay current because they read each MutableState's .value
                // when an event arrives, not a value captured at composition.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(canvasSizeDp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (isSticker) selectedBgColor.value.color
                            else Color(0xFF0B0B10),
                        )
                        .border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.08f),
                            shape = RoundedCornerShape(20.dp),
                        )
                        .pointerInput(Unit) {
                            // A single tap opens the source for the current mode. A double tap
                            // undoes zoom and pan but leaves imageRotation as it is.
                            detectTapGestures(
                                onTap = {
                                    when (uploadMode.value) {
                                        // STICKER sets the caller's dialog flag instead of
                                        // launching a system picker.
                                        UploadMode.STICKER -> showStickerPickerDialog.value = true
                                        // STICKER opens a dialog instead. Every mode other than
                                        // STICKER and IMAGE goes to the GIF launcher, which
                                        // asks for the GIF MIME type only.
                                        UploadMode.IMAGE -> imagePickerLauncher.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                                            ),
                                        )
                                        else -> gifPickerLauncher.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.SingleMimeType("image/gif"),
                                            ),
                                        )
                                    }
                                },
                                onDoubleTap = {
                                    hasUserTransformed.value = false
                                    scale.value = 1f
                                    offset.value = Offset.Zero
                                },
                            )
                        }
                        .pointerInput(Unit) {
                            // Zoom factors compound by multiplication: starting at 1, a pinch
                            // reporting 1.5 and then 1.2 leaves scale at 1.8. The centroid and
                            // rotation reported by the gesture are not used.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale.value *= zoom
                                // Pan is added in pixels to the running offset, which the Image
                                // below applies as translationX and translationY.
                                offset.value += pan
                                // Marks the preview as moved by hand; within this code only a
                                // double tap sets it back to false.
                                hasUserTransformed.value = true
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Without a Uri the canvas shows the pulsing placeholder instead.
                    if (selectedFileUri.value != null) {
                        // Read once into a local; its type stays nullable, hence the ?. calls
                        // below.
                        val fileUri = selectedFileUri.value
                        // file:// URIs are loaded through their path
                        val imageModel = if (fileUri?.scheme == "file" && fileUri?.path != null) {
                            // The !! relies on the path null check in the condition just above.
                            File(fileUri.path!!)
                        } else {
                            fileUri
                        }
                        // Size.ORIGINAL asks Coil to decode at the source's full resolution
                        // instead of the 244dp canvas size. crossfade(false) makes a new file
                        // appear at once. The loader built above is passed in so its GIF decoder
                        // is used.
                        val painter = rememberAsyncImagePainter(
                            model = ImageRequest.Builder(context)
                                .data(imageModel)
                                .crossfade(false)
                                .size(Size.ORIGINAL)
                                .build(),
                            imageLoader = imageLoader,
                        )

                        // ContentScale.Fit first fits the whole picture inside the canvas.
                        // graphicsLayer then scales, moves and rotates that fitted result about
                        // its centre, the default transform origin. For example, scale 2 with
                        // offset (0,0) doubles it around the canvas centre, and rotation 270 turns
                        // it one quarter to the left.
                        Image(
                            painter = painter,
                            contentDescription = "Önizleme",
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(
                                    scaleX = scale.value,
                                    scaleY = scale.value,
                                    translationX = offset.value.x,
                                    translationY = offset.value.y,
                                    rotationZ = imageRotation.value.toFloat(),
                                ),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // Placeholder until a Uri is selected: a pulsing icon tile, then the
                        // mode's empty title and subtitle, centred.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 20.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(80.dp)
                                    .graphicsLayer {
                                        // The lambda form of graphicsLayer reads pulseScale in the
                                        // layer phase, so each animation frame updates only this
                                        // layer instead of recomposing the placeholder.
                                        scaleX = pulseScale.value
                                        scaleY = pulseScale.value
                                    }
                                    .clip(RoundedCornerShape(24.dp))
                                    .background(
                                        brush = Brush.linearGradient(
                                            colors = listOf(
                                                previewAccentColor.copy(alpha = 0.32f),
                                                previewAccentSecondary.copy(alpha = 0.16f),
                                            ),
                                        ),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = modeVisuals.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(42.dp),
                                    tint = previewAccentColor,
                                )
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = modeVisuals.emptyTitle,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = modeVisuals.emptySubtitle,
                                color = Color.White.copy(alpha = 0.68f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Falls back to the fixed simulation label when no file is chosen or
                // previewFooterText is blank; a chosen file with a footer of "   " still shows the
                // fallback.
                val footerText = if (selectedFileUri.value != null && previewFooterText.isNotBlank()) {
                    previewFooterText
                } else {
                    "240x240 ekran simülasyonu"
                }
                // The footer badge is pinned to the bottom centre of the frame, over the lower
                // edge of the canvas.
                PreviewBadge(
                    label = footerText,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 14.dp),
                    borderColor = Color.Black.copy(alpha = 0.34f),
                    textColor = Color.White.copy(alpha = 0.88f),
                )
            }
        }

        // Rotation buttons appear only for IMAGE mode with a file chosen; GIF and STICKER get no
        // rotate control here.
        if (uploadMode.value == UploadMode.IMAGE && selectedFileUri.value != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Adding 360 before the modulo keeps the result from going negative: from 0, (0 -
                // 90 + 360) % 360 = 270; from 90 it gives 0.
                UploadSecondaryActionButton(
                    title = "90° sola",
                    icon = Icons.Default.RotateLeft,
                    accentColor = previewAccentColor,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        imageRotation.value = (imageRotation.value - 90 + 360) % 360
                    },
                )
                // Wraps at 360: from 270, (270 + 90) % 360 = 0. As long as imageRotation starts at
                // 0, 90, 180 or 270, both buttons keep it in that set.
                UploadSecondaryActionButton(
                    title = "90° sağa",
                    icon = Icons.Default.RotateRight,
                    accentColor = previewAccentColor,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        imageRotation.value = (imageRotation.value + 90) % 360
                    },
                )
            }
        }

        // The colour row is shown only in STICKER mode, the same mode in which the canvas paints
        // selectedBgColor.
        if (uploadMode.value == UploadMode.STICKER) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Arka plan rengi",
                color = appPrimaryText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Sticker boşluklarında cihaz ekranında görünecek rengi seç.",
                color = appSecondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Horizontal scrolling lets the swatch list be wider than the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A swatch counts as selected by equality with the stored option. Tapping one
                // replaces selectedBgColor, which recolours the canvas on the next recomposition.
                bgColorOptions.forEach { option ->
                    BackgroundSwatch(
                        option = option,
                        isSelected = option == selectedBgColor.value,
                        onClick = {
                            selectedBgColor.value = option
                        },
                    )
                }
            }
        }

        // An empty fileSizeInfo hides the message entirely; its colour and icon come from
        // fileInfoTone.
        if (fileSizeInfo.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            UploadInlineMessage(
                text = fileSizeInfo.value,
                icon = when (fileInfoTone) {
                    // Error and Warning have their own icons; any other tone, Info included, gets
                    // the check mark.
                    UploadBannerTone.Error -> Icons.Default.ErrorOutline
                    UploadBannerTone.Warning -> Icons.Default.Warning
                    else -> Icons.Default.CheckCircle
                },
                tone = fileInfoTone,
                modifier = Modifier.fillMaxWidth(),
            )
        }

    }

    // Builds the GIF controls: an optional catalog shortcut, then segmented rows for quality,
    // speed and playback mode with a mode preview. After them comes at most one notice about
    // cropping or forced optimisation.
    @Composable
    fun gifSettings(it: ColumnScope) {
        // The shortcut is shown only when the caller asks for it. It is disabled while an upload
        // is running or a catalog selection is still being processed, so no second catalog pick
        // can start then.
        if (showGifCatalogShortcut) {
            UploadSecondaryActionButton(
                title = "Açık lisans GIF kataloğu",
                icon = Icons.Default.Gif,
                accentColor = appAccentPurple,
                subtitle = "Hazır animasyon bul ve tek dokunuşla seç.",
                enabled = uploadState.value !is UploadScreenState.Uploading && !isCatalogSelectionInProgress.value
            ) {
                // Only raises the dialog flag; the caller's catalog dialog does the picking.
                showGifCatalogDialog.value = true
            }
            // This 14dp gap exists only when the shortcut above is shown.
            Spacer(modifier = Modifier.height(14.dp))
        }

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Together with the column's 14dp spacing, this gives 20dp above the quality section.
            Spacer(modifier = Modifier.height(6.dp))

            Column {
                Text(
                    text = "Kalite",
                    style = MaterialTheme.typography.labelLarge,
                    color = appPrimaryText,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "1,7MB üzeri, 240px üzeri, katalogdan gelen veya kadrajlanan GIF'lerde optimizasyon zorunlu olur.",
                    style = MaterialTheme.typography.bodySmall,
                    color = appSecondaryText
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Quality is stored as two flags. Index 0 sets both false, index 1 sets both true,
                // and index 2 sets useOptimization true and gifMaxQuality false. When
                // gifNeedsOptimization holds, index 0 is passed in the disabled set.
                SegmentedButtonRow(
                    options = listOf("Orijinal", "Maks. Kalite", "Optimize"),
                    selectedIndex = when {
                        // With optimisation off the row shows index 0, whatever gifMaxQuality
                        // holds.
                        !useOptimization.value -> 0
                        gifMaxQuality.value -> 1
                        else -> 2
                    },
                    onSelect = { index ->
                        useOptimization.value = index != 0
                        gifMaxQuality.value = index == 1
                        // Choosing the original restores the file the user first picked
                        if (index == 0) {
                            // Reparses the Uri kept as text in originalChoiceUri; when that is
                            // null, selectedFileUri is left unchanged.
                            originalChoiceUri.value?.let { selectedFileUri.value = Uri.parse(it) }
                        }
                    },
                    disabledIndices = if (gifNeedsOptimization) setOf(0) else emptySet(),
                    accent = appAccentPurple
                )
            }

            Column {
                Text(
                    text = "Hız",
                    style = MaterialTheme.typography.labelLarge,
                    color = appPrimaryText,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "ESP32 üzerinde animasyonun ne kadar hızlı oynatılacağını belirler.",
                    style = MaterialTheme.typography.bodySmall,
                    color = appSecondaryText
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Index 0, 1 and 2 store 50, 100 and 200 in gifSpeed.
                SegmentedButtonRow(
                    options = listOf("Hızlı (x2)", "Normal", "Yavaş (x0.5)"),
                    selectedIndex = when (gifSpeed.value) {
                        // A stored value other than 50 or 200, say 75, is shown as the middle
                        // option. It is replaced by 100 only when the user picks an option.
                        50 -> 0
                        200 -> 2
                        else -> 1
                    },
                    onSelect = { index ->
                        gifSpeed.value = when (index) {
                            0 -> 50
                            2 -> 200
                            else -> 100
                        }
                    },
                    accent = previewAccentColor
                )
            }

            Column {
                Text(
                    text = "Mod",
                    style = MaterialTheme.typography.labelLarge,
                    color = appPrimaryText,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Loop sürekli oynatır, Tek bir kez gösterir, PinPon ise ileri geri dener.",
                    style = MaterialTheme.typography.bodySmall,
                    color = appSecondaryText
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The picked index is stored unchanged, so after a pick gifLoopMode holds 0, 1 or
                // 2.
                SegmentedButtonRow(
                    options = listOf("Loop", "Tek", "PinPon"),
                    selectedIndex = when (gifLoopMode.value) {
                        // A stored value outside 1 and 2, such as 5, is shown as index 0. The
                        // state keeps that value until the user picks.
                        1 -> 1
                        2 -> 2
                        else -> 0
                    },
                    onSelect = { index ->
                        gifLoopMode.value = index
                    },
                    accent = appAccentPurple
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The preview receives the raw gifLoopMode, not the index shown in the row above.
                GifModePreview(
                    loopMode = gifLoopMode.value,
                    accent = previewAccentColor
                )
            }
        }

        // The crop notice takes precedence: when both previewTransformApplied and
        // gifNeedsOptimization hold, only the crop message appears.
        if (previewTransformApplied) {
            Spacer(modifier = Modifier.height(14.dp))
            UploadInlineMessage(
                text = "Önizlemede yaptığın kadraj değişikliği GIF'e yükleme sırasında uygulanacak.",
                icon = Icons.Default.Crop,
                tone = UploadBannerTone.Info,
                modifier = Modifier.fillMaxWidth()
            )
        } else if (gifNeedsOptimization) {
            // Reached only when no preview crop is pending; it tells the user the GIF will be
            // optimised.
            Spacer(modifier = Modifier.height(14.dp))
            UploadInlineMessage(
                text = "Bu GIF boyut veya çözünürlük nedeniyle optimize edilerek gönderilecek.",
                icon = Icons.Default.Warning,
                tone = UploadBannerTone.Warning,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    // Yükleme bölümü kartı (GIF/Resim)
    @Composable
    fun uploadActions(uploadSectionCard: ColumnScope) {
        // In friend-send mode the main button swaps its title, icon, accent and button colour;
        // otherwise it uses the ESP32 upload texts and the green accent.
        val uploadTitle = if (isFriendSendMode) "Arkadaşa Gönder" else "ESP32'ye yükle"
        // Only the subtitle text depends on the selection; whether the button is enabled comes
        // solely from the caller's isUploadEnabled.
        val uploadSubtitle = if (selectedFileUri.value != null) "Seçili medya mevcut önizleme ayarlarıyla gönderilir." else "Yüklemeden önce bir dosya seçmen gerekir."
        val uploadIcon = if (isFriendSendMode) Icons.Default.Send else Icons.Default.CloudUpload
        val uploadAccent = if (isFriendSendMode) com.solletro.android.ui.theme.appAccentPurple else Color(0xFF22B25E)
        val uploadBtnColor = if (isFriendSendMode) com.solletro.android.ui.theme.appAccent else com.solletro.android.ui.theme.appAccentGreen

        // uploadingMessage is the Uploading state's message and null in every other state.
        // onUpload is remembered per callback instance, but it reads useOptimization.value when
        // tapped, so a later quality change still reaches the upload. For example, picking
        // Optimize and then tapping calls uploadSelectedFileToEsp(true).
        UploadActionButton(
            title = uploadTitle,
            subtitle = uploadSubtitle,
            icon = uploadIcon,
            accentColor = uploadAccent,
            buttonColor = uploadBtnColor,
            enabled = isUploadEnabled,
            uploadingMessage = (uploadState.value as? UploadScreenState.Uploading)?.message,
            onUpload = remember(uploadSelectedFileToEsp) {
                { uploadSelectedFileToEsp(useOptimization.value) }
            }
        )

        Spacer(modifier = Modifier.height(12.dp))

        // These when expressions cover GIF, STICKER and IMAGE with no else. Because they are used
        // as values they must be exhaustive, so a new UploadMode case will not compile until a
        // branch is added here.
        val secondaryTitle = when (uploadMode.value) {
            UploadMode.GIF -> "GIF seç"
            UploadMode.STICKER -> "Sticker seç"
            UploadMode.IMAGE -> "Resim seç"
        }
        val secondarySubtitle = when (uploadMode.value) {
            UploadMode.GIF -> "Galeriden veya dosya seçiciden bir GIF aç."
            UploadMode.STICKER -> "Sticker tarayıcısını aç ve uygun dosyayı seç."
            UploadMode.IMAGE -> "Galeriden JPG, PNG veya benzeri bir resim seç."
        }
        // Routes to the same sources as a tap on the canvas, and is disabled while an upload is
        // running.
        UploadSecondaryActionButton(
            title = secondaryTitle,
            icon = Icons.Default.FolderOpen,
            accentColor = previewAccentColor,
            subtitle = secondarySubtitle,
            enabled = uploadState.value !is UploadScreenState.Uploading,
            onClick = {
                when (uploadMode.value) {
                    // GIF picks are limited to the image/gif MIME type, while IMAGE uses the
                    // ImageOnly filter.
                    UploadMode.GIF -> gifPickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.SingleMimeType("image/gif"))
                    )
                    UploadMode.STICKER -> showStickerPickerDialog.value = true
                    UploadMode.IMAGE -> imagePickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
            }
        )

        // The catalog extras appear only while the current file came from the catalog and is still
        // selected.
        if (cameFromCatalog.value && selectedFileUri.value != null) {
            val catalogItem = selectedCatalogItem.value
            // The favourite toggle needs the catalog item; the back-to-market button below is
            // shown even when the item is null.
            if (catalogItem != null) {
                Spacer(modifier = Modifier.height(12.dp))

                // toggleFavorite returns the new favourite state. It is stored before the toast is
                // built, so the toast text matches the new state.
                UploadSecondaryActionButton(
                    title = if (isCatalogFavorite.value) "Favorilerden çıkar" else "Favorilere ekle",
                    icon = if (isCatalogFavorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    accentColor = Color(0xFFE8281E),
                    subtitle = if (isCatalogFavorite.value) "Bu GIF favori listende — çıkarmak için dokun." else "Bu GIF'i markette Favoriler sekmesine kaydet.",
                    onClick = {
                        val nowFav = GifMarketPrefs.toggleFavorite(context, catalogItem)
                        isCatalogFavorite.value = nowFav
                        Toast.makeText(
                            context,
                            if (isCatalogFavorite.value) "Favorilere eklendi ❤" else "Favorilerden çıkarıldı",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            // remember with no keys keeps a single lambda across recompositions; the lambda writes
            // through the state handles it captured.
            UploadSecondaryActionButton(
                title = "GIF markete dön",
                icon = Icons.Default.ArrowBack,
                accentColor = com.solletro.android.ui.theme.appAccentPurple,
                subtitle = "Katalogtan başka bir animasyon seç.",
                onClick = remember {
                    {
                        // Clearing the Uri also removes this whole block on the next
                        // recomposition, since the block requires a selected file. The size text,
                        // catalog flag and item are reset so nothing of the old GIF stays visible,
                        // and the catalog dialog is reopened for a new pick.
                        selectedFileUri.value = null
                        fileSizeInfo.value = ""
                        cameFromCatalog.value = false
                        selectedCatalogItem.value = null
                        showGifCatalogDialog.value = true
                    }
                }
            )
        }
    }
}
