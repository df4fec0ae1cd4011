/*
 * Confirms an app update from the mobile-data warning by hiding the warning first and then asking
 * the view model to download the update.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState
import com.solletro.android.update.AndroidAppUpdateViewModel

internal class AndroidUpdateConfirmAction(
    private val androidUpdateViewModel: AndroidAppUpdateViewModel,
    private val showAndroidMobileDataWarning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAndroidMobileDataWarning.value = false
        androidUpdateViewModel.downloadAndroidAppUpdate()
    }
}
