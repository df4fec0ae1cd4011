package com.solletro.android.features.screenmarket

import DataServerStub
import OpenMeteoStub
import StubHost
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.domain.repository.DeviceRepository
import android.os.Looper
import androidx.compose.runtime.Composable
import org.robolectric.Shadows.shadowOf
import org.koin.compose.KoinContext

/** The device stand-in and Koin with the market's and its plugin screens' definitions. */
fun marketDevice() = DeviceStubRule()

/** Points the app at the device and the outside stand-ins, then shows the market. */
fun AndroidComposeTestRule<*, *>.openMarket(device: DeviceStubRule): DataServerStub {
    device.get<DeviceRepository>().setManualIp(device.address)
    val data = DataServerStub.register(StubHost.start())
    OpenMeteoStub.register(StubHost.start())
    show { ScreenMarketScreen(onNavigateBack = {}) }
    return data
}

/** Shows [content] in the app's theme, with this test's Koin (not the one of an earlier test). */
fun AndroidComposeTestRule<*, *>.show(content: @Composable () -> Unit) =
    setContent { KoinContext { PucksTheme { content() } } }

/** Waits for [condition], running both the main looper (view models) and the composition. */
fun AndroidComposeTestRule<*, *>.waitUntilHolds(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 20 s" }
        waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun AndroidComposeTestRule<*, *>.waitFor(matcher: SemanticsMatcher) =
    waitUntil(20_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun described(description: String) = SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(description))

/** Scrolls the market list to the node [matcher] finds and taps it. */
fun AndroidComposeTestRule<*, *>.tapInList(matcher: SemanticsMatcher) {
    // The list fills in as the device and the catalogue answer.
    waitUntil(20_000) { runCatching { onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess }
    onNode(matcher).performClick()
}

/** Installs the built-in [name] from the market's list and opens its screen. */
fun AndroidComposeTestRule<*, *>.installAndOpenBuiltin(name: String) {
    tapInList(described("Kur $name"))
    waitFor(described("Aç $name"))
    onNode(described("Aç $name")).performClick()
}
