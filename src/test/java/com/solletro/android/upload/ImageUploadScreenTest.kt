/*
 * Takes ImageUploadScreen through picking a photo, cropping it, choosing RAW quality and
 * uploading, then checks the bytes the device stub received. The photo picker and the uCrop
 * activity are answered by hand through the shadow activity, in the order the screen starts them,
 * and the test writes the cropped picture itself.
 */
package com.solletro.android.upload

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solletro.android.composeHost
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import com.yalantis.ucrop.UCrop
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ImageUploadScreenTest {
    @get:Rule(order = 0)
    val device = DeviceStubRule()
    private val compose = composeHost()

    @get:Rule(order = 1)
    val chain: TestRule = withComposeHost(compose)

    @Test
    fun croppedPictureGoesToTheDeviceAsRaw565() {
        device.get<DeviceRepository>().setManualIp(device.address)
        compose.setContent { KoinContext { PucksTheme { ImageUploadScreen() } } }
        val photo = File(compose.activity.cacheDir, "photo.png")
        // A 64×48 source that is not square; the 48×48 crop written below is what the screen goes
        // on with.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        compose.onNodeWithText("Resim Seç").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // uCrop's activity crops natively; the test does its part: the square crop lands where uCrop was told to write it.
        val crop = shadowOf(compose.activity).nextStartedActivityForResult
        // The output Uri that uCrop was told to write to is read back from the launched intent.
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        File(output.path!!).outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result carries the same Uri, which is where uCrop's result reading finds the crop.
        shadowOf(compose.activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))

        compose.onNodeWithText("Ultra Quality RAW").performClick()
        compose.onNodeWithText("Yükle").performClick()
        awaitUntil {
            compose.waitForIdle()
            compose.onAllNodesWithText("Resim Başarıyla Yüklendi!").fetchSemanticsNodes().isNotEmpty()
        }
        val sent = device.stub.imageBytes()!!
        assertEquals("GT56", String(sent, 0, 4))
        // 240 × 240 pixels at 2 bytes each is 115,200 bytes, plus 12 more gives 115,212, so the
        // 48×48 crop was scaled to 240×240 before sending.
        assertEquals(240 * 240 * 2 + 12, sent.size)
    }
}
