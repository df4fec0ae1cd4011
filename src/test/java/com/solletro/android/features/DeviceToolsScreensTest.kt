/*
 * Robolectric tests for the alarm, stats, logs, screenshot and slideshow screens against the
 * device stub. Screens that read the address from DeviceRepository are set up through connect.
 * Screens that read it from DeviceViewModel are set up through connectDeviceViewModel. Each test
 * drives the UI and then polls the stub with awaitUntil until its alarms, logs, slides or config
 * match. Robolectric shadows stand in for the content resolver and the photo picker's activity
 * result. The slideshow tests also move the main looper's clock on inside each poll.
 */
package com.solletro.android.features

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.solletro.android.alarm.AlarmListScreen
import com.solletro.android.composeHost
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceToolsScreensTest {
    @get:Rule
    val device = DeviceStubRule()
    val compose = composeHost()
    @get:Rule
    val chain: TestRule = withComposeHost(compose)

    /**
     * Returns the repository so callers can chain device calls, as the logs and slideshow tests
     * do.
     */
    private fun connect() = device.get<DeviceRepository>().also { it.setManualIp(device.address) }
    /**
     * Sets the address on the DeviceViewModel held by the host activity, for screens that read it
     * from the view model.
     */
    private fun connectDeviceViewModel() = compose.activity.getViewModel<DeviceViewModel>().setDeviceIp(device.address)
    // KoinContext hands the screens this test's Koin (koin-compose otherwise keeps the first one it saw).
    private fun show(screen: @Composable () -> Unit) = compose.setContent { KoinContext { PucksTheme(screen) } }
    /**
     * fetchSemanticsNodes does not assert a count, so this is simply true when one or more nodes
     * show the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun alarmAddedInTheDialogIsSavedAndTheSystemSwitchedOff() {
        connect()
        show { AlarmListScreen(onNavigateBack = {}) }
        compose.onNodeWithContentDescription(AppStrings.get("add_alarm")).performClick()
        compose.onNodeWithText(AppStrings.get("label")).performTextInput("Uyan")
        // Replaces the dialog's "30" value with "45", which the stub stores as displayDurationSec.
        compose.onNodeWithText("30").performTextReplacement("45")
        compose.onNodeWithText(AppStrings.get("save")).performClick()
        awaitUntil { shown("Uyan") }
        val alarm = device.stub.alarms().single()
        // The stub returns numbers as Long, so the expected list uses 7L, 0L and 45L; Int values
        // would not be equal. Hour 7 and minute 0 are the values the dialog supplies.
        assertEquals(listOf("Uyan", 7L, 0L, 45L), listOf(alarm["label"], alarm["hour"], alarm["minute"], alarm["displayDurationSec"]))

        // The first toggleable node is the alarm system switch, as the following wait on
        // alarmSystemEnabled shows.
        compose.onAllNodes(isToggleable())[0].performClick()
        awaitUntil { !device.stub.alarmSystemEnabled() && shown(AppStrings.get("alarm_system_off")) }
    }

    @Test
    fun statsShowWhatTheDeviceReports() {
        connectDeviceViewModel()
        show { DeviceStatsScreen() }
        // The stand-in reports its own address and SSID.
        awaitUntil { shown(device.address) && shown("DeviceStub-LAN") }
    }

    @Test
    fun logsShowTheDevicesLogAndClearIt() {
        // Setting brightness 77 writes a "brightness 77" line to the stub's log, which the screen
        // must then list.
        runBlocking { connect().setBrightness(77) }
        connectDeviceViewModel()
        show { DeviceLogsScreen(rememberNavController()) }
        awaitUntil { shown("brightness 77") }
        // Clearing must both empty the stub's log and show the empty-state text.
        compose.onNodeWithContentDescription("Temizle").performClick()
        awaitUntil { device.stub.logs().isEmpty() && shown("Henüz log kaydı yok.") }
    }

    @Test
    fun screenshotIsShownAndSavedAsTheDevicesFrame() {
        connect()
        val saved = ByteArrayOutputStream()
        // Robolectric routes writes to this URI into saved. The test expects the screen's saved
        // image to get id 1 under the external images URI.
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        show { ScreenshotScreen() }
        // Waiting for the image node means the frame has been fetched before "Kaydet" is tapped.
        awaitUntil { compose.onAllNodes(hasContentDescription(AppStrings.get("screenshot"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Kaydet").performClick()

        // Clock mode: a dark blue (RGB565 0x0010) screen with a white square in the middle.
        val png = ImageIO.read(ByteArrayInputStream(saved.toByteArray()))
        // The frame is 240 pixels wide, so (120, 120) is its centre and (0, 0) a corner.
        assertEquals(240, png.width)
        // The corner pixel is opaque with only blue set, the background; the centre pixel is
        // opaque white, inside the square.
        assertEquals(0xFF000083.toInt(), png.getRGB(0, 0))
        assertEquals(0xFFFFFFFF.toInt(), png.getRGB(120, 120))
    }

    @Test
    fun slideshowUploadsPickedPhotosAs240JpegsWithItsConfig() {
        connect()
        // i = 1 and 2 give JPEGs of 320×240 and 640×240. Both differ from the 240×240 slides
        // checked at the end.
        val photos = (1..2).map { i ->
            File.createTempFile("photo$i", ".jpg").also { ImageIO.write(BufferedImage(320 * i, 240, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        }.map(Uri::fromFile)
        show { SlideshowScreen(rememberNavController()) }
        // The screen's only toggle is shuffle, which the config later reports as 1.
        compose.onNode(isToggleable()).performClick() // shuffle
        compose.onNodeWithText("Ekle").performClick()
        // Tapping "Ekle" starts a picker activity; Robolectric records the intent and the test
        // answers it.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // The ClipData holds photos[0] then photos[1], the order that becomes slides 0 and 1.
        val result = Intent().apply { clipData = ClipData.newRawUri(null, photos[0]).apply { addItem(ClipData.Item(photos[1])) } }
        shadowOf(compose.activity).receiveResult(pick, Activity.RESULT_OK, result)
        compose.onNodeWithText("✓  Uygula & Yükle").performScrollTo().performClick()

        // The upload waits on the device between steps, so the main looper's clock is moved on.
        awaitUntil {
            // Each poll moves the main looper's clock 200 ms so the upload's delayed steps can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            device.stub.slideshowConfig()["count"] == 2L
        }
        // Interval 5 is not set by the test; shuffle arrives as 1 because of the earlier toggle.
        assertEquals(listOf(5L, 1L), listOf(device.stub.slideshowConfig()["interval"], device.stub.slideshowConfig()["shuffle"]))
        // Slide keys take the form index/variant, with both photos stored as the base variant.
        assertEquals(setOf("0/base", "1/base"), device.stub.slides().keys)
        device.stub.slides().values.forEach { jpeg ->
            val image = ImageIO.read(ByteArrayInputStream(jpeg))
            assertEquals(listOf(240, 240), listOf(image.width, image.height))
        }
    }

    @Test
    fun slideshowWithAPhotoThatCannotBeReadLeavesTheDeviceSlidesInPlace() {
        // A 240×240 slide uploaded beforehand gives the device an existing slide 0 to keep.
        val slide = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        runBlocking { connect().uploadSlide(slide.toByteArray(), 0, variant = "base") }
        // The temp file is deleted right after it is created, so its URI points at nothing
        // readable.
        val gone = File.createTempFile("gone", ".jpg").apply { delete() }
        show { SlideshowScreen(rememberNavController()) }
        compose.onNodeWithText("Ekle").performClick()
        val pick = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val result = Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(gone)) }
        shadowOf(compose.activity).receiveResult(pick, Activity.RESULT_OK, result)
        compose.onNodeWithText("✓  Uygula & Yükle").performScrollTo().performClick()

        awaitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shown("Hata")
        }
        // Only the pre-uploaded slide remains after the failed read.
        assertEquals(setOf("0/base"), device.stub.slides().keys)
    }
}
