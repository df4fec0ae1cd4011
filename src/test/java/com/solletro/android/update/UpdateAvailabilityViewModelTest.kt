/*
 * Checks that UpdateAvailabilityViewModel, given the device's version, offers the app and firmware
 * published on the update server stub, and that dismissing the app offer clears it and stores its
 * version code.
 */
package com.solletro.android.update

import StubHost
import UpdateServerStub
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateAvailabilityViewModelTest {
    @get:Rule
    val device = DeviceStubRule()

    @Test
    fun newerAppAndFirmwareAreOfferedUntilDismissed() {
        val server = UpdateServerStub.register(StubHost.start())
        server.publishApp("SolleTro-0.2.110.apk", ByteArray(64), "0.2.110", 115)
        // The firmware body is only the metadata tag; its build 101 is one above the deviceBuild
        // passed below.
        server.publishFirmware("fw.bin", "SOLLETRO_FW_META:{\"version\":\"1.0.0\",\"build\":101}".toByteArray(), "")
        val model = device.get<UpdateAvailabilityViewModel>()

        model.checkForUpdates(deviceVersion = "1.0.0", deviceBuild = 100)
        // Both manifests arrive asynchronously, so the test polls until each is set.
        awaitUntil { model.uiState.value.appManifest != null && model.uiState.value.firmwareManifest != null }
        assertEquals(115, model.uiState.value.appManifest!!.version_code)
        assertEquals(101, model.uiState.value.firmwareManifest!!.build)

        model.dismiss(appDismissed = true, firmwareDismissed = false)
        assertNull(model.uiState.value.appManifest)
        assertEquals(115, device.get<AppPreferences>().dismissedAppUpdateVersionCode)
    }
}
