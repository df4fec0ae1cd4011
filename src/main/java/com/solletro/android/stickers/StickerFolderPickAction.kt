/*
 * Each invoke starts the stored folder-picker launcher with the same initial URI. The picked
 * folder URI, or null, goes to the callback that was registered with the launcher.
 */
package com.solletro.android.stickers

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class StickerFolderPickAction(
    private val folderPickerLauncher: ManagedActivityResultLauncher<Uri, Uri?>,
    private val whatsappStickersInitialUri: Uri
) : () -> Unit {
    override fun invoke() = folderPickerLauncher.launch(whatsappStickersInitialUri)
}
