/*
 * Drives UploadScreen through its gallery GIF, catalogue GIF, sticker and send-to-friend paths
 * against stubbed device, catalogue and friend-store hosts, and checks what each stub received.
 * show points the device repository at the stub and composes the screen. pick answers the activity
 * the screen last started for a result. awaitText polls with waitForIdle, so background work and
 * recomposition land between checks.
 */
package com.solletro.android.upload

import FriendStoreStub
import GifCatalogStub
import StubHost
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import com.solletro.android.auth.EmailAuth
import com.solletro.android.composeHost
import com.solletro.android.friends.FriendRepository
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadScreenTest {
    @get:Rule(order = 0)
    val device = DeviceStubRule()
    private val compose = composeHost()

    @get:Rule(order = 1)
    val chain: TestRule = withComposeHost(compose)

    private fun show(mode: UploadMode, preselected: Uri? = null, isKundura: Boolean = false, friendUserId: String = "") {
        // The address is set before setContent, so it is in place when the screen first composes.
        device.get<DeviceRepository>().setManualIp(device.address)
        // KoinContext hands the composition this test's Koin (koin-compose keeps the first one it saw).
        compose.setContent { KoinContext { PucksTheme { UploadScreen(mode, preselected, friendUserId, isKundura) } } }
    }

    /**
     * The file name is free: aPictureChosenAsGifIsRefused gives PNG bytes a .gif name.
     */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(compose.activity.cacheDir, name).apply { writeBytes(bytes) })

    /** Answers the photo picker the screen opened with [uri], as the user picking that file. */
    private fun pick(uri: Uri) {
        // Pops the next started-for-result activity, so each pick consumes one launched picker.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun awaitText(text: String, timeoutMs: Long = 20_000) = awaitUntil(timeoutMs) {
        compose.waitForIdle()
        // substring = true lets a value such as a size match inside a longer label.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the upload screen on its GIF catalogue and searches it for cats. */
    private fun searchCatalogueForCats(): GifCatalogStub {
        val catalog = GifCatalogStub.register(StubHost.start())
        show(UploadMode.GIF, isKundura = true)
        // onNode needs exactly one match, so the search field must be the only node that takes
        // text; performImeAction then submits it.
        compose.onNode(hasSetTextAction()).performTextReplacement("cat")
        compose.onNode(hasSetTextAction()).performImeAction()
        awaitText("Cute cat blink")
        return catalog
    }

    @Test
    fun originalGifFromTheGalleryReachesTheDeviceUnchanged() {
        val gif = GifCatalogStub.makeGif(32, 24, 3, 120)
        show(UploadMode.GIF)
        compose.onNodeWithText("GIF seç").performScrollTo().performClick()
        pick(file("party.gif", gif))
        // 32×24 is the size of the picked GIF, so the screen has read it.
        awaitText("32×24")

        compose.onNodeWithText("ESP32'ye yükle").performScrollTo().performClick()
        awaitText("Yükleme tamamlandı!")
        assertArrayEquals(gif, device.stub.gifBytes())
    }

    @Test
    fun aPictureChosenAsGifIsRefused() {
        // Real PNG bytes, saved below under a .gif name, so the refusal has to come from the
        // content.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        show(UploadMode.GIF)
        compose.onNodeWithText("GIF seç").performScrollTo().performClick()
        pick(file("photo.gif", png))

        awaitText("Dosya gecerli bir GIF degil.")
        compose.onNodeWithText("ESP32'ye yükle").performScrollTo().assertIsNotEnabled()
        // The disabled button and the empty stub show that nothing was sent.
        assertNull(device.stub.gifBytes())
    }

    @Test
    fun catalogueGifIsOptimisedAndUploaded() {
        val catalog = searchCatalogueForCats()

        compose.onNodeWithText("Cute cat blink").performClick()
        // 16×16 is the catalogue GIF's size, shown once it has downloaded.
        awaitText("16×16")
        compose.onNodeWithText("ESP32'ye yükle").performScrollTo().performClick()
        // Optimising and uploading get 60 s instead of the default 20 s.
        awaitText("Yükleme tamamlandı!", timeoutMs = 60_000)

        assertEquals(1, catalog.downloads("gcat1"))
        val sent = device.stub.gifBytes()!!
        assertEquals("GIF89a", String(sent, 0, 6))
        // The 16×16 source arrives 240 pixels wide, so it was rescaled before sending.
        assertEquals(240, GifFormatValidator.validate(sent).width)
    }

    @Test
    fun catalogueGifCanBeTakenForOptimisingOnly() {
        val catalog = searchCatalogueForCats()

        // [0] picks the first result's button when several results show one.
        compose.onAllNodesWithText("Optimize et")[0].performScrollTo().performClick()
        awaitText("16×16")
        assertEquals(1, catalog.downloads("gcat1"))
    }

    @Test
    fun stickerStudioSendsThePreselectedSticker() {
        val sticker = file("wave.gif", GifCatalogStub.makeGif(20, 20, 2, 200))
        // STICKER mode opens on the preselected Uri, with no picker step.
        show(UploadMode.STICKER, preselected = sticker)
        awaitText("20×20")

        compose.onNodeWithText("ESP32'ye yükle").performScrollTo().performClick()
        awaitText("Yükleme tamamlandı!", timeoutMs = 60_000)
        // The 20×20 sticker is also sent 240 pixels wide.
        assertEquals(240, GifFormatValidator.validate(device.stub.gifBytes()!!).width)
    }

    @Test
    fun gifForAFriendGoesToTheirInbox() {
        val store = FriendStoreStub.register(StubHost.start())
        val prefs = device.get<AppPreferences>()
        // Each sign-in resets permanentFriendCode, reads the emailed code back from the store stub
        // and returns the friendUserId that verification saved.
        val signIn = { email: String, name: String ->
            runBlocking {
                prefs.permanentFriendCode = null
                EmailAuth.startLogin(email).getOrThrow()
                EmailAuth.verifyCode(prefs, device.get(), email, store.lastCode(email), name).getOrThrow()
            }
            prefs.friendUserId!!
        }
        // Starts with no session so the first sign-in begins clean.
        PucksSession.clear()
        val ayse = signIn("ayse@example.com", "Ayşe")
        signIn("bora@example.com", "Bora")
        // Runs as the account signed in last, which adds the first account as a friend.
        runBlocking { device.get<FriendRepository>().addFriendDirectly(ayse) }

        show(UploadMode.GIF, friendUserId = ayse)
        compose.onNodeWithText("GIF seç").performScrollTo().performClick()
        pick(file("hello.gif", GifCatalogStub.makeGif(32, 24, 3, 120)))
        awaitText("32×24")
        compose.onNodeWithText("Arkadaşa Gönder").performScrollTo().performClick()
        awaitText("Gönderildi!")
        // The GIF reaches the recipient's inbox file in the store as a gif-type entry.
        assertTrue(store.file("server_data/users/$ayse/inbox/current.json")!!.contains("\"type\":\"gif\""))
        // Sending to a friend leaves the local device untouched.
        assertNull(device.stub.gifBytes())
    }
}
