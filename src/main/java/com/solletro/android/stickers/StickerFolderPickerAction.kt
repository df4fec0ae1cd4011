/*
 * Same behavior as StickerFolderLaunchAction: a callable that launches the captured picker with
 * the captured initial Uri.
 */
package com.solletro.android.stickers

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Launches the custom-folder picker. */
internal class StickerFolderPickerAction(
    private val folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val whatsappStickersInitialUri: Uri
) : () -> Unit {
    override fun invoke() {
        // The launch is asynchronous; its outcome reaches only the launcher's registered callback.
        folderPickerLauncher.launch(whatsappStickersInitialUri)
    }
}
