/*
 * Renders the media-type section of the upload screen: a label, a hint and a rounded row of tab
 * buttons for image and GIF modes. No tab here selects sticker mode. Each tab writes the shared
 * uploadMode state. Only when the mode actually changes does it clear the selected file, its size
 * text, the size error flag and the cached GIF size and dimensions, so nothing picked under one
 * mode carries into the other.
 */
package com.solletro.android.upload

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppAccentPurple
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.ui.theme.AppSurfaceAlt

/**
 * All parameters are hoisted state owned by the caller. This composable reads uploadMode to mark
 * the selected tab and writes the other states only from click handlers.
 */
@Composable
internal fun UploadModeContentTab(
    uploadMode: MutableState<UploadMode>,
    selectedFileUri: MutableState<Uri?>,
    fileSizeInfo: MutableState<String>,
    isFileSizeCmdError: MutableState<Boolean>,
    selectedGifSizeBytes: MutableState<Long?>,
    selectedGifWidth: MutableState<Int?>,
    selectedGifHeight: MutableState<Int?>,
    showGifCatalogDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Text(
            "Medya tipi",
            style = MaterialTheme.typography.labelLarge,
            color = AppSecondaryText
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Aynı yükleme akışı korunur, sadece ön izleme ve ayar dili değişir.",
            style = MaterialTheme.typography.bodySmall,
            color = AppSecondaryText
        )
        Spacer(Modifier.height(14.dp))
        // The clipped, padded surface behind both buttons forms a segmented control, with 6 dp
        // between tabs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(AppSurfaceAlt)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            ModeTabButton(
                label = "Resim",
                icon = Icons.Default.PhotoLibrary,
                accent = AppAccent,
                selected = uploadMode.value == UploadMode.IMAGE,
                onClick = {
                    if (uploadMode.value != UploadMode.IMAGE) {
                        // This is reached only on a real mode change, so a repeat tap on the
                        // selected tab keeps the current file.
                        uploadMode.value = UploadMode.IMAGE
                        selectedFileUri.value = null
                        fileSizeInfo.value = ""
                        isFileSizeCmdError.value = false
                        selectedGifSizeBytes.value = null
                        selectedGifWidth.value = null
                        selectedGifHeight.value = null
                        // Leaving GIF mode also closes the GIF catalog dialog, so it cannot stay
                        // open over image mode.
                        showGifCatalogDialog.value = false
                    }
                }
            )
            // Same reset as the image tab, but this tab is selected when uploadMode is GIF and
            // tinted with the purple accent.
            ModeTabButton(
                label = "GIF",
                icon = Icons.Default.Gif,
                accent = AppAccentPurple,
                selected = uploadMode.value == UploadMode.GIF,
                onClick = {
                    if (uploadMode.value != UploadMode.GIF) {
                        uploadMode.value = UploadMode.GIF
                        selectedFileUri.value = null
                        fileSizeInfo.value = ""
                        isFileSizeCmdError.value = false
                        selectedGifSizeBytes.value = null
                        selectedGifWidth.value = null
                        // Unlike the image tab, this branch leaves showGifCatalogDialog as it is.
                        selectedGifHeight.value = null
                    }
                }
            )
        }
    }
}
