package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Wraps the preview send as a no-argument callback, so it fits anywhere a () -> Unit is expected.
 */
internal class SendPreviewAction(
    private val previewModel: NotificationPreviewModel,
    private val deviceViewModel: DeviceViewModel,
    private val previewSending: MutableState<Boolean>,
    private val previewStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        sendPreviewNotification(previewModel, deviceViewModel, previewSending, previewStatus)
    }
}
