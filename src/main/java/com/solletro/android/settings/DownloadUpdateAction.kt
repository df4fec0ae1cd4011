/*
 * Checks the network before downloading an update: on a missing or costly connection it raises a
 * warning flag instead of downloading.
 */
package com.solletro.android.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solletro.android.update.AndroidAppUpdateViewModel

internal class DownloadUpdateAction(
    private val context: Context,
    private val androidUpdateViewModel: AndroidAppUpdateViewModel,
    private val showAndroidMobileDataWarning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val status = getUpdateNetworkCostInfo(context)
        // Example: metered cellular gives isWifi false and isMetered true, so the flag is set.
        // Metered Wi-Fi still downloads. No connection always warns.
        if (!status.isConnected || (!status.isWifi && status.isMetered)) {
            showAndroidMobileDataWarning.value = true
        } else {
            androidUpdateViewModel.downloadAndroidAppUpdate()
        }
    }
}
