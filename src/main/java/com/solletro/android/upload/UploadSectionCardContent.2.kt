package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccentPurple
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Holds the caller's state handles. Every selection writes straight into those MutableStates
 * rather than into copies.
 */
internal class UploadSectionCardContent(
    private val showGifCatalogShortcut: Boolean,
    private val previewTransformApplied: Boolean,
    private val gifNeedsOptimization: Boolean,
    private val uploadState: State<UploadScreenState>,
    private val isCatalogSelectionInProgress: MutableState<Boolean>,
    private val showGifCatalogDialog: MutableState<Boolean>,
    private val useOptimization: MutableState<Boolean>,
    private val gifMaxQuality: MutableState<Boolean>,
    private val selectedFileUri: MutableState<Uri?>,
    private val originalChoiceUri: MutableState<String?>,
    private val previewAccentColor: Color,
    private val gifSpeed: MutableState<Int>,
    private val gifLoopMode: MutableState<Int>,
    private val context: Context
) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        if (showGifCatalogShortcut) {
            UploadSecondaryActionButton(
                label = "Açık lisans GIF kataloğu",
                icon = Icons.Default.Gif,
                accent = appAccentPurple,
                detail = "Hazır animasyon bul ve tek dokunuşla seç.",
                enabled = uploadState.value !is UploadScreenState.Uploading && !isCatalogSelectionInProgress.value
            ) {
                showGifCatalogDialog.value = true
            }
            Spacer(modifier = Modifier.height(14.dp))
        }

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // As the first child of a spacedBy column, this 6dp adds to the 14dp gap, giving 20dp
            // above the quality block.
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
                SegmentedButtonRow(
                    options = listOf("Orijinal", "Maks. Kalite", "Optimize"),
                    selectedIndex = when {
                        // A false useOptimization always shows Original, whatever gifMaxQuality
                        // holds, so Maks. Kalite is only reported when both flags are true.
                        !useOptimization.value -> 0
                        gifMaxQuality.value -> 1
                        else -> 2
                    },
                    onSelect = { index ->
                        useOptimization.value = index != 0
                        gifMaxQuality.value = index == 1
                        // Choosing the original restores the file the user first picked
                        if (index == 0) {
                            // If no original URI was recorded, the current selection stays as it
                            // is and only the two flags change.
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
                SegmentedButtonRow(
                    options = listOf("Hızlı (x2)", "Normal", "Yavaş (x0.5)"),
                    selectedIndex = when (gifSpeed.value) {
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
                SegmentedButtonRow(
                    options = listOf("Loop", "Tek", "PinPon"),
                    selectedIndex = when (gifLoopMode.value) {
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
                GifModePreview(
                    loopMode = gifLoopMode.value,
                    accent = previewAccentColor
                )
            }
        }

        // Only one banner is shown. The crop notice takes precedence over the optimization warning
        // when both apply.
        if (previewTransformApplied) {
            Spacer(modifier = Modifier.height(14.dp))
            UploadInlineMessage(
                text = "Önizlemede yaptığın kadraj değişikliği GIF'e yükleme sırasında uygulanacak.",
                icon = Icons.Default.Crop,
                tone = UploadBannerTone.Info,
                modifier = Modifier.fillMaxWidth()
            )
        } else if (gifNeedsOptimization) {
            Spacer(modifier = Modifier.height(14.dp))
            UploadInlineMessage(
                text = "Bu GIF boyut veya çözünürlük nedeniyle optimize edilerek gönderilecek.",
                icon = Icons.Default.Warning,
                tone = UploadBannerTone.Warning,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
