/*
 * Checks that the GIF studio's editor and video screens build a GIF and upload it to the device
 * stub, and that a file which is not a GIF is refused. Each test composes one screen directly
 * under KoinContext and PucksTheme, acts on it, then polls awaitUntil, running waitForIdle on each
 * pass, until the stub holds GIF bytes or the expected text shows. pointAtDevice runs before each
 * test so that uploads reach the stub. gifFrames walks the uploaded GIF89a stream block by block
 * and counts its image descriptors, so the frame assertions check the actual file structure.
 */
package com.solletro.android.gifstudio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.solletro.android.composeHost
import com.solletro.android.presentation.screen.gifstudio.GifStudioEditorScreen
import com.solletro.android.presentation.screen.gifstudio.VideoToGifScreen
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import GifCatalogStub
import StubHost
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class GifStudioTest {
    @get:Rule val device = DeviceStubRule()
    private val compose = composeHost()
    @get:Rule val chain: TestRule = withComposeHost(compose)

    @Before fun pointAtDevice() = device.get<DeviceRepository>().setManualIp(device.address)

    /**
     * Scrolls the node into view first, since the button can sit below the visible part of the
     * screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Runs waitForIdle inside each poll so recompositions caused by background work are seen.
     */
    private fun awaitText(text: String) = awaitUntil { compose.waitForIdle(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Number of images in a GIF89a stream (walks its blocks); fails on anything else. */
    private fun gifFrames(b: ByteArray): Int {
        // Fails on any header other than GIF89a before the walk starts.
        assertEquals("GIF89a", String(b, 0, 6, Charsets.US_ASCII))
        // Bytes are signed in Kotlin; masking with 0xFF gives the unsigned value 0 to 255.
        fun u(i: Int) = b[i].toInt() and 0xFF
        // Each sub-block is a length byte followed by that many bytes, and a zero length ends the
        // run; this returns the index just after that zero.
        fun skipSubBlocks(start: Int): Int { var i = start; while (u(i) != 0) i += u(i) + 1; return i + 1 }
        // The header is 6 bytes and the logical screen descriptor 7, so blocks start at 13 unless
        // the global colour table flag (bit 7 of byte 10) is set; the table then takes 3 shl (N+1)
        // bytes, with N from the low 3 bits, e.g. N = 7 gives 768.
        var i = 13 + if (u(10) and 0x80 != 0) 3 shl ((u(10) and 7) + 1) else 0
        var frames = 0
        // Stops at the trailer 0x3B; an index past the end throws, which also fails the test.
        while (u(i) != 0x3B) when (u(i)) {
            // An extension is the 0x21 introducer and a label byte, followed by sub-blocks.
            0x21 -> i = skipSubBlocks(i + 2)
            // An image descriptor is 10 bytes with its packed field at i+9; after any local colour
            // table comes one LZW code size byte, so the image data starts at i+11 plus the table.
            0x2C -> { frames++; i = skipSubBlocks(i + 11 + if (u(i + 9) and 0x80 != 0) 3 shl ((u(i + 9) and 7) + 1) else 0) }
            else -> error("bad block ${u(i)} at $i")
        }
        return frames
    }

    @Test
    fun aDesignedScrollingTextIsGeneratedAndUploadedToTheDevice() {
        // Empty friend id and media URI: the editor starts with no recipient and no picked file.
        compose.setContent { KoinContext { PucksTheme { GifStudioEditorScreen({}, {}, friendUserId = "", mediaUri = "") } } }
        // The editor's scrolling list; later buttons are reached by scrolling it to each label.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("Metin Ekle"))
        compose.onNodeWithText("Metin Ekle").performClick()
        list.performScrollToNode(hasText("Sola Kaydır"))
        compose.onNodeWithText("Sola Kaydır").performClick()
        compose.onNodeWithContentDescription("Oluştur ve Yükle").performClick()
        awaitUntil { compose.waitForIdle(); device.stub.gifBytes() != null }
        assertEquals(10, gifFrames(device.stub.gifBytes()!!)) // the studio's default frame count
    }

    @Test
    fun aCatalogueGifIsPickedAndUploadedToTheDevice() {
        // Registered before the screen composes, so the GIF market's search goes to this stub.
        val catalog = GifCatalogStub.register(StubHost.start())
        compose.setContent { KoinContext { PucksTheme { GifStudioEditorScreen({}, {}, friendUserId = "", mediaUri = "") } } }
        compose.onNodeWithContentDescription("GIF Market").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("cat")
        // The IME action submits the search query.
        compose.onNode(hasSetTextAction()).performImeAction()
        awaitText("Cute cat blink")
        compose.onNodeWithText("Cute cat blink").performClick()
        awaitText("Hazır GIF: Cute cat blink")
        compose.onNodeWithContentDescription("Oluştur ve Yükle").performClick()
        awaitUntil { compose.waitForIdle(); device.stub.gifBytes() != null }
        // Exactly one download of the chosen item, even though it is both previewed and uploaded.
        assertEquals(1, catalog.downloads("gcat1"))
        // Three frames means the catalogue GIF was uploaded as downloaded, not regenerated at the
        // default ten.
        assertEquals(3, gifFrames(device.stub.gifBytes()!!))
    }

    @Test
    fun aFileThatIsNotAGifIsRefusedAndNothingIsUploaded() {
        val notGif = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "photo.png")
            .apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        compose.setContent { KoinContext { PucksTheme { GifStudioEditorScreen({}, {}, friendUserId = "", mediaUri = Uri.fromFile(notGif).toString()) } } }
        awaitText("Seçilen dosya GIF değil.")
        // Refusing the file must not have uploaded anything.
        assertNull(device.stub.gifBytes())
    }

    @Test
    fun aPickedVideoClipIsConvertedAndUploadedToTheDevice() {
        // A one-second clip of 10 coloured frames, as the media framework would decode it.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val video = Uri.parse("content://media/external/video/media/clip.mp4")
        val source = org.robolectric.shadows.util.DataSource.toDataSource(context, video)
        // The duration is given in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        for (i in 0 until 10) {
            // Each frame gets a hue 36 degrees past the previous one, from 0 up to 324, so no two
            // frames look alike.
            val frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.HSVToColor(floatArrayOf(i * 36f, 1f, 1f))) }
            // Frame times are in microseconds: 100,000 µs apart gives ten frames across the
            // one-second clip.
            ShadowMediaMetadataRetriever.addFrame(source, i * 100_000L, frame)
        }

        compose.setContent { KoinContext { PucksTheme { VideoToGifScreen({}, {}, friendUserId = "") } } }
        click("Video Seç")
        val activity = shadowOf(compose.activity)
        // Answers the picker the tap started with the clip's URI, as the system picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(video))
        awaitText("clip.mp4")
        click("GIF'e Dönüştür")
        awaitText("GIF hazır")
        click("ESP32'ye Yükle")
        awaitUntil { compose.waitForIdle(); device.stub.gifBytes() != null }
        assertEquals(10, gifFrames(device.stub.gifBytes()!!))
    }
}
