/*
 * Runs SoftwareUpdateScreen end to end against a device stub and an update server stub: firmware
 * from the server, firmware from a local file, an image too large for the device, and an app
 * update handed to the package installer. openScreen waits for the device's version before each
 * test acts. Long steps go through runUntil, which moves the main looper's clock on every poll,
 * and each download first passes the prompt that allowMobileData answers.
 */
package com.solletro.android.settings

import StubHost
import UpdateServerStub
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.solletro.android.composeHost
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.TokenRepository
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SoftwareUpdateScreenTest {
    private val device = DeviceStubRule()
    private val compose = composeHost()

    @get:Rule
    val chain: TestRule = RuleChain.outerRule(device).around(withComposeHost(compose))

    private lateinit var server: UpdateServerStub

    @Before
    fun openScreen() {
        // Each test registers its own update server on a fresh stub host.
        server = UpdateServerStub.register(StubHost.start())
        // A device paired earlier: its address is the saved one.
        device.get<TokenRepository>().saveIp(device.address)
        // KoinContext: Compose keeps the first Koin it saw; each test starts its own.
        compose.setContent { KoinContext { PucksTheme { SoftwareUpdateScreen(onNavigateBack = {}) } } }
        // The stub device starts on 1.0.0 build 100; the version assertions below compare against
        // it.
        runUntil { shown("v1.0.0 build 100") }
    }

    @Test
    fun firmwareFromTheUpdateServerIsInstalledOnTheDevice() {
        // Version 1.1.0 build 101, one build above what the device reports.
        server.publishFirmware("fw-1.1.0.bin", firmware("1.1.0", 101), "Yeni saat yüzleri")
        compose.onNodeWithText("Firmware Güncelle").performClick()
        allowMobileData()
        startUpdateAndWaitForTheFinishedCard()
        assertEquals("1.1.0", device.stub.firmwareVersion())
    }

    @Test
    fun firmwareFromALocalFileIsInstalledOnTheDevice() {
        pickFile("fw-1.2.0.bin", firmware("1.2.0", 120))
        startUpdateAndWaitForTheFinishedCard()
        assertEquals("1.2.0", device.stub.firmwareVersion())
    }

    @Test
    fun anImageLargerThanTheDevicesStagingAreaIsRefused() {
        // copyOf pads the 6000-byte image with zeros to 2,000,000 bytes, over 1920 KB whether a KB
        // is 1,000 bytes (1,920,000) or 1,024 (1,966,080).
        pickFile("fw-big.bin", firmware("1.3.0", 130).copyOf(2_000_000))
        runUntil { shown(AppStrings.get("update_failed")) }
        assertEquals("Bellenim 1920 KB staging sınırını aşıyor.", ShadowToast.getTextOfLatestToast())
        // A refused image leaves the device on its starting version.
        assertEquals("1.0.0", device.stub.firmwareVersion())
    }

    @Test
    fun appUpdateIsDownloadedAndHandedToTheInstallerThroughTheFileProvider() {
        val apk = ByteArray(4096) { it.toByte() }
        server.publishApp("SolleTro-0.2.110.apk", apk, "0.2.110", 115)
        val app = compose.activity.application
        // Lets the package manager report that this app may request installs, so the install step
        // goes ahead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        compose.onNodeWithText("Check for Update").performScrollTo().performClick()
        runUntil { shown("Latest Android app version: 0.2.110 / 115") }
        compose.onNodeWithText("Download APK").performScrollTo().performClick()
        allowMobileData()
        // The install button can show before the download ends, so the wait also needs it enabled.
        runUntil { compose.onAllNodes(hasText("Install Update") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Install Update").performScrollTo().performClick()
        runUntil { shadowOf(app).peekNextStartedActivity() != null }

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content Uri from the app's FileProvider under a fixed cache name,
        // not the published file name, and the cached bytes must equal the served APK.
        assertEquals("content://com.solletro.android.fileprovider/updates/SolleTro-latest.apk", install.dataString)
        assertArrayEquals(apk, File(app.cacheDir, "updates/SolleTro-latest.apk").readBytes())
    }

    private fun pickFile(name: String, bytes: ByteArray) {
        // The file sits in the activity's cache so a file Uri to it can be handed back.
        val file = File(compose.activity.cacheDir, name).apply { writeBytes(bytes) }
        compose.onNodeWithText("Manuel .bin dosyası seç").performClick()
        val activity = shadowOf(compose.activity)
        // Peeks at the picker the screen launched and answers it with the file's Uri as a
        // successful result.
        val request = activity.peekNextStartedActivityForResult()
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Robolectric's network is not Wi-Fi: a download asks before it uses mobile data. */
    private fun allowMobileData() {
        // The label comes from AppStrings, so the click matches whichever language is active.
        val confirm = AppStrings.get("mobile_data_warning_confirm")
        runUntil { shown(confirm) }
        compose.onNodeWithText(confirm).performClick()
    }

    private fun startUpdateAndWaitForTheFinishedCard() {
        runUntil { shown(AppStrings.get("software_update_perform_update")) }
        compose.onNodeWithText(AppStrings.get("software_update_perform_update")).performScrollTo().performClick()
        // The completed card is the signal that flashing has finished.
        runUntil { shown(AppStrings.get("update_completed")) }
    }

    /**
     * Matches the whole text in the merged tree, not a substring.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The update waits between chunks and between status polls: the main looper's clock moves on. */
    private fun runUntil(done: () -> Boolean) = awaitUntil(60_000) {
        // Each poll moves the clock 500 ms, within the 60_000 timeout given to awaitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        done()
    }

    /** An ESP32 image (magic byte 0xE9) carrying the SOLLETRO_FW_META tag. */
    private fun firmware(version: String, build: Int) = ByteArray(6000).also { bin ->
        bin[0] = 0xE9.toByte()
        "SOLLETRO_FW_META:{\"project\":\"ESP32_SmartDisplay\",\"version\":\"$version\",\"build\":$build}\u0000"
            .toByteArray().copyInto(bin, 64)
    }
}
