package com.solletro.android.features.gifstudio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GridToggleIcon() = Icon(Icons.Default.GridOn, contentDescription = "Izgara")

@Composable
internal fun GifCatalogIcon() = Icon(Icons.Default.Collections, contentDescription = "GIF Market")

@Composable
internal fun SaveGifIcon() = Icon(Icons.Default.Save, contentDescription = "Galeriye Kaydet")

@Composable
internal fun LoadGalleryGifIcon() = Icon(Icons.Default.FolderOpen, contentDescription = "Telefondan GIF Seç")

/** One menu entry per background animation; choosing one sets it and closes the menu. */
@Composable
internal fun BgAnimTypeItems(
    bgAnimTypes: Array<GifBgAnimationType>,
    viewModel: GifStudioViewModel,
    expandedBgAnim: MutableState<Boolean>,
) {
    for (type in bgAnimTypes) {
        DropdownMenuItem(
            text = { Text(type.label) },
            onClick = {
                viewModel.updateBgAnimationType(type)
                expandedBgAnim.value = false
            },
        )
    }
}
