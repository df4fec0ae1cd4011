package com.solletro.android

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Poz slider drag listener. [newVal] slider değeri float; Int'e
 * çevrilip cameraControl.setExposureCompensationIndex(idx) üzerinden
 * uygulanıyor + exposureIndex state güncelleniyor.
 */
internal class ExposureChangeListener(
    private val exposureIndex: MutableIntState,
    private val camera: MutableState<Camera?>,
) : (Float) -> Unit {
    override fun invoke(newVal: Float) {
        // toInt truncates toward zero: 1.9 gives 1 and -1.9 gives -1. No clamping happens here.
        val idx = newVal.toInt()
        exposureIndex.intValue = idx
        camera.value?.cameraControl?.setExposureCompensationIndex(idx)
    }
}
