/*
 * Zero-argument callable that starts the folder-picker launcher at a fixed starting Uri.
 */
package com.solletro.android.stickers

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Launches the custom-folder picker. */
internal class StickerFolderLaunchAction(
    private val folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val whatsappStickersInitialUri: Uri
) : () -> Unit {
    override fun invoke() {
        // launch returns at once; the picked result goes to the callback registered with the
        // launcher, not back here.
        folderPickerLauncher.launch(whatsappStickersInitialUri)
    }
}
