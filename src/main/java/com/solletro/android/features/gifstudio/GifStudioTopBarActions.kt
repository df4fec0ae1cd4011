/*
 * Draws the GIF studio's top-bar icon buttons, reading flags from uiState and sending clicks
 * either to viewModel methods or to caller-owned MutableState holders. The grid button steps
 * gridMode through 0, 1, 2, 3 with modulo 4, so 3 wraps back to 0. The catalog, save, load and
 * upload buttons are disabled while isGenerating, isSaving or isLoading is set, and the catalog
 * button is also disabled while isCatalogSelectionInProgress is true. The grid and center buttons
 * ignore those flags. The remembered click lambdas go through the state holders, so they always
 * read and write the current value.
 */
package com.solletro.android.features.gifstudio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Top app bar action buttons: grid toggle, catalog, center selected element, save, gallery, upload/send.
 */
@Composable
internal fun RowScope.GifStudioTopBarActions(
    gridMode: MutableState<Int>,
    showGifCatalogDialog: MutableState<Boolean>,
    uiState: State<GifStudioState>,
    isCatalogSelectionInProgress: MutableState<Boolean>,
    viewModel: GifStudioViewModel,
    context: Context,
    loadFromGalleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    friendUserId: String
) {
    // Grid lines toggle
    IconButton(
        onClick = remember { { gridMode.value = (gridMode.value + 1) % 4 } }
    ) { GridToggleIcon() }

    // GIF catalog
    IconButton(
        onClick = remember { { showGifCatalogDialog.value = true } },
        enabled = !uiState.value.isGenerating && !uiState.value.isSaving && !uiState.value.isLoading && !isCatalogSelectionInProgress.value
    ) { GifCatalogIcon() }

    // Center selected element
    IconButton(
        onClick = { viewModel.centerSelectedElement() },
        enabled = uiState.value.selectedElementIndex != null
    ) {
        // The tint follows the same null check as enabled, so an index of 0 still counts as
        // selected, and with no selection the icon is dimmed to onSurface at 30% alpha.
        Icon(
            imageVector = Icons.Default.CenterFocusStrong,
            contentDescription = "Ortala",
            tint = if (uiState.value.selectedElementIndex != null) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
        )
    }

    // Save to gallery
    IconButton(
        onClick = { viewModel.saveGifToGallery(context) },
        enabled = !uiState.value.isGenerating && !uiState.value.isSaving && !uiState.value.isLoading
    ) { SaveGifIcon() }

    // Load from gallery
    IconButton(
        onClick = { loadFromGalleryLauncher.launch("image/gif") },
        enabled = !uiState.value.isGenerating && !uiState.value.isSaving && !uiState.value.isLoading
    ) { LoadGalleryGifIcon() }

    // Upload or send
    val hasFriend = friendUserId.isNotBlank()
    // If a prepared GIF URI already exists, it is uploaded directly. Otherwise a new GIF is
    // generated and then uploaded. Both paths pass friendUserId even when it is blank.
    IconButton(
        onClick = { if (uiState.value.preparedGifUri != null) viewModel.uploadPreparedGif(context, friendUserId) else viewModel.generateAndUploadGif(context, friendUserId) },
        enabled = !uiState.value.isGenerating && !uiState.value.isSaving && !uiState.value.isLoading
    ) {
        // hasFriend is false for an empty or whitespace-only friendUserId, and it only switches
        // the icon and description between send and upload. The click path above does not depend
        // on it.
        Icon(
            imageVector = if (hasFriend) Icons.Default.Send else Icons.Default.Upload,
            contentDescription = if (hasFriend) "Arkadaşına Gönder" else "Oluştur ve Yükle",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
