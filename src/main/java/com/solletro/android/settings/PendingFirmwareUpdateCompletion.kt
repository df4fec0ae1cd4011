/*
 * Applies a firmware update's outcome to shared Compose state. On success it marks the update
 * done, clears the pending update and progress, and asks the view model for fresh device data. On
 * failure it records an error with a readable message.
 */
package com.solletro.android.settings

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class PendingFirmwareUpdateCompletion(
    private val deviceViewModel: DeviceViewModel,
    private val updateState: androidx.compose.runtime.MutableState<UpdateState>,
    private val pendingUpdate: androidx.compose.runtime.MutableState<PendingFirmwareUpdate?>,
    private val progressInfo: androidx.compose.runtime.MutableState<FirmwareUpdateProgress?>,
    private val statusText: androidx.compose.runtime.MutableState<String?>
) : (Boolean, String?) -> Unit {
    override fun invoke(complete: Boolean, message: String?) {
        if (complete) {
            updateState.value = UpdateState.Success
            pendingUpdate.value = null
            progressInfo.value = null
            statusText.value = message ?: "Güncelleme başarıyla tamamlandı!"
            // Device data is requested again only on success, and only after the local state has
            // been reset.
            deviceViewModel.getSelfUpdatePrecheck(PollExistingUpdateCompletionCallback)
            deviceViewModel.getDeviceStats()
        } else {
            updateState.value = UpdateState.Error
            // The pending update and progress are left as they were here, unlike in the success
            // branch.
            statusText.value = humanUpdateError(message ?: "Güncelleme doğrulanamadı.")
        }
    }
}
