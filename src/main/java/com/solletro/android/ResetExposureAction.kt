/*
 * Resets exposure compensation to index 0, updating the UI state first so the slider resets even
 * when no camera is bound and the control call is skipped.
 */
package com.solletro.android

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Reset pozlamayı 0'a çek. `cameraControl.setExposureCompensationIndex(0)`
 * ile uygulanıyor.
 */
internal class ResetExposureAction(
    private val exposureIndex: MutableIntState,
    private val camera: MutableState<Camera?>,
) : () -> Unit {
    override fun invoke() {
        exposureIndex.intValue = 0
        camera.value?.cameraControl?.setExposureCompensationIndex(0)
    }
}
