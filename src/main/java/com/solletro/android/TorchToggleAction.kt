/*
 * Flips the shared torch state, then asks the camera to match the new value; if no camera is
 * bound, only the state changes.
 */
package com.solletro.android

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

/**
 * Torch toggle: flip `enableTorch` on the current camera's
 * cameraControl.
 */
internal class TorchToggleAction(
    private val torchEnabled: MutableState<Boolean>,
    private val camera: MutableState<Camera?>,
) : () -> Unit {
    override fun invoke() {
        torchEnabled.value = !torchEnabled.value
        camera.value?.cameraControl?.enableTorch(torchEnabled.value)
    }
}
