/*
 * Checks that tapping an emoji in the sticker market fetches it from the emoji image stub and
 * stores a JPEG on the device stub. Rule order 0 puts the device stub around the Compose host rule
 * at order 1.
 */
package com.solletro.android.stickers

import EmojiImageStub
import StubHost
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solletro.android.composeHost
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StickersScreenTest {
    @get:Rule(order = 0)
    val device = DeviceStubRule()
    private val compose = composeHost()

    @get:Rule(order = 1)
    val chain: TestRule = withComposeHost(compose)

    @Test
    fun marketEmojiIsSentToTheDevice() {
        val emojiHosts = EmojiImageStub.register(StubHost.start())
        device.get<DeviceRepository>().setManualIp(device.address)
        compose.setContent { KoinContext { PucksTheme { StickersScreen(friendUserId = null, onNavigateBack = {}, onNavigateToStudio = {}) } } }

        compose.onNodeWithText("Sticker Market").performClick()
        compose.onNodeWithText("Sırıtan yüz").performClick()
        // Success is judged by the latest toast; waitForIdle in the loop lets composition and
        // effects settle between checks.
        awaitUntil { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Sticker başarıyla yüklendi!" }

        // The stub must have served this code point from its noto set.
        assertNotNull(emojiHosts.served("noto", 0x1F600))
        // The mask turns the signed byte into 0..255; 0xFF is the first byte of every JPEG.
        assertEquals(0xFF, device.stub.imageBytes()!![0].toInt() and 0xFF) // JPEG
    }
}
