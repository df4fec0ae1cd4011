package com.solletro.android

import ClockFaceCatalogStub
import DataServerStub
import EmojiImageStub
import FriendStoreStub
import GifCatalogStub
import LyricsStub
import MarketDataStub
import NewsStub
import OpenMeteoStub
import StubHost
import UpdateServerStub
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.solletro.android.locale.AppStrings
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the app in Robolectric as a user would, MainApplication and
 * then MainActivity, with the device stand-in paired and the outside stand-ins on StubHost; goes
 * on as a guest to the control panel and writes a PNG of each screen it opens to target/screens:
 * the start, the control panel, then each control-panel entry named in -Dscreens (AppStrings keys,
 * comma-separated). Not part of the test suite (its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val device = DeviceStubRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File(System.getProperty("screens.out", "target/screens")).apply { mkdirs() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = awaitUntil(60_000) { compose.waitForIdle(); shown(text) }

    @Test
    fun start() {
        val host = StubHost.start()
        FriendStoreStub.register(host); ClockFaceCatalogStub.register(host); DataServerStub.register(host)
        OpenMeteoStub.register(host); MarketDataStub.register(host); NewsStub.register(host)
        UpdateServerStub.register(host); LyricsStub.register(host); GifCatalogStub.register(host)
        EmojiImageStub.register(host)
        device.pairTheApp()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText("Misafir olarak devam et")
        picture(activity, "00-start")
        compose.onNodeWithText("Misafir olarak devam et").performClick()
        val title = AppStrings.get("control_panel")
        waitForText(title)
        picture(activity, "01-control_panel")
        System.getProperty("screens", "").split(',').filter { it.isNotBlank() }.forEachIndexed { i, key ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(AppStrings.get(key)))
            compose.onNodeWithText(AppStrings.get(key)).performClick()
            awaitUntil { compose.waitForIdle(); !shown(title) }
            picture(activity, "%02d-%s".format(i + 2, key))
            activity.onBackPressedDispatcher.onBackPressed()
            waitForText(title)
        }
    }

    private fun picture(activity: Activity, name: String) {
        // Runs the app for a second and a half first, so that the screen's first requests answer.
        val end = System.currentTimeMillis() + 1500
        awaitUntil { compose.waitForIdle(); System.currentTimeMillis() > end }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: wrote $file")
    }
}
