/*
 * Callable that asks the system for the one captured permission string through an activity-result
 * launcher.
 */
package com.solletro.android.stickers

import androidx.activity.compose.ManagedActivityResultLauncher

/** Launches the storage permission request. */
internal class StickerPermissionRequestAction(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val requiredPermission: String
) : () -> Unit {
    override fun invoke() {
        // The granted or denied Boolean arrives at the launcher's callback.
        permissionLauncher.launch(requiredPermission)
    }
}
