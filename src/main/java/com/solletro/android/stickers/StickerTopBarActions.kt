/*
 * Emits up to four icon buttons into the top bar row in a fixed order: market toggle, re-scan,
 * folder picker, auto-scan. The market and folder buttons always appear. Re-scan appears only
 * while customFolderName holds a non-null value, and auto-scan only while hasPermission is true.
 * Because those State values are read here, the row recomposes when they change.
 */
package com.solletro.android.stickers

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** The actions shown in the sticker screen's TopAppBar. */
@Composable
internal fun RowScope.StickerTopBarActions(
    showStickerMarket: MutableState<Boolean>,
    customFolderName: State<String?>,
    viewModel: StickerViewModel,
    context: Context,
    folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    whatsappStickersInitialUri: Uri,
    hasPermission: MutableState<Boolean>
) {
    // Market toggle
    IconButton(onClick = remember { StickerShowMarketAction(showStickerMarket) }) {
        Icon(Icons.Default.Storefront, contentDescription = "Sticker Market")
    }
    // Re-scan (only visible when custom folder is selected)
    if (customFolderName.value != null) {
        // Each click builds a fresh StickerRescanAction from the current viewModel and context and
        // invokes it at once; only the market action is remembered.
        IconButton(onClick = {
            StickerRescanAction(viewModel, context).invoke()
        }) {
            Icon(Icons.Default.Refresh, contentDescription = "Yeniden Tara")
        }
    }
    // Folder picker
    IconButton(onClick = {
        StickerFolderPickerAction(folderPickerLauncher, whatsappStickersInitialUri).invoke()
    }) {
        Icon(Icons.Default.FolderOpen, contentDescription = "Klasör Seç")
    }
    // Auto-scan (only visible when permission granted)
    if (hasPermission.value) {
        // Hidden until hasPermission is true, so this button can start autoScan only after that
        // flag is set.
        IconButton(onClick = {
            StickerAutoScanAction(viewModel, context).invoke()
        }) {
            Icon(Icons.Default.AutoAwesome, contentDescription = "Otomatik Tara")
        }
    }
}
