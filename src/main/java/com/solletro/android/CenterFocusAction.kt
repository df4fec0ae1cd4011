/*
 * Starts a single focus and metering request at the centre of the current camera's preview each
 * time it is invoked, and does nothing while no camera is bound.
 */
package com.solletro.android

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeUnit

/**
 * Ekran-ortası focus: SurfaceOrientedMeteringPointFactory + 3sn
 * auto-cancel.
 */
internal class CenterFocusAction(
    private val camera: MutableState<Camera?>,
) : () -> Unit {
    override fun invoke() {
        camera.value?.let { cam ->
            val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
            // With a 1x1 normalized factory, the point (0.5, 0.5) is the surface centre, and the
            // request cancels itself after three seconds.
            val point = factory.createPoint(0.5f, 0.5f)
            val action = FocusMeteringAction.Builder(point)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build()
            cam.cameraControl.startFocusAndMetering(action)
        }
    }
}
