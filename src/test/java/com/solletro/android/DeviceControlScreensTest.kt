package com.solletro.android

import OpenMeteoStub
import StubHost
import android.os.Looper
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.navigation.compose.rememberNavController
import com.solletro.android.features.ClockSettingsScreen
import com.solletro.android.features.MenuSettingsScreen
import com.solletro.android.features.RemoteControlScreen2
import com.solletro.android.presentation.ui.screen.WeatherSettingsScreen
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceControlScreensTest {
    private val device = DeviceStubRule()
    private val compose = composeHost()
    @get:Rule val chain: TestRule = RuleChain.outerRule(device).around(withComposeHost(compose))

    // The view model's coroutines resume on the main looper, which the condition runs as it waits.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun setting(key: String) = device.stub.settings()[key]
    /**
     * Colours live in a nested colors map keyed by face element, for example face2_time.
     */
    private fun colour(key: String) = (setting("colors") as Map<*, *>)[key]
    /**
     * Scrolls the single vertically scrollable container until a node with the text is composed;
     * onNode fails if there is more than one such container.
     */
    private fun scrollTo(text: String) =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text))
    /**
     * The switch in the same row as the label, found as a toggleable node with a sibling carrying
     * that text.
     */
    private fun switchBeside(text: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(text)))

    /** Points the shared view model at the stand-in as the user does, then shows [screen]. */
    private fun show(screen: @Composable () -> Unit): DeviceViewModel {
        lateinit var vm: DeviceViewModel
        var shown by mutableStateOf(false)
        compose.setContent {
            // Koin is started anew for each test; KoinContext hands the composition this one.
            KoinContext {
                // setContent has already composed once by the time it returns, so vm is set before
                // setDeviceIp uses it.
                vm = koinViewModel()
                if (shown) PucksTheme { screen() }
            }
        }
        vm.setDeviceIp(device.address)
        shown = true
        return vm
    }

    @Test
    fun controlPanelShowsTheDeviceSetsItsBrightnessAndLeadsOn() {
        var remote = 0
        show {
            // Callbacks in AppNavGraph's order; the 21st opens the remote control.
            ControlPanelScreen({}, {}, {}, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                { remote++ }, {}, {}, {}, {}, {}, {}, {})
        }
        waitForText("DeviceStub-LAN")
        // Sets the slider's value directly through its SetProgress semantics action, 200 here,
        // instead of dragging it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        waitFor { setting("brightness") == 200L }
        scrollTo("Uzaktan Kontrol")
        compose.onNodeWithText("Uzaktan Kontrol").performClick()
        // Counted synchronously: the click calls the callback without waiting on any network step.
        assertEquals(1, remote)
    }

    @Test
    fun remoteControlSwitchesTheDeviceScreen() {
        show { RemoteControlScreen2(rememberNavController()) }
        waitForText("GIF")
        compose.onNodeWithText("GIF").performClick()
        waitFor { device.stub.currentMode() == "MODE_GIF" }
        compose.onNodeWithText("Menü").performClick()
        waitFor { device.stub.currentMode() == "MODE_MAIN_MENU" }
    }

    @Test
    fun menuSettingsSaveCardsDefaultModeAndRoutine() {
        show { MenuSettingsScreen() }
        waitForText("MENÜ SIRALAMASI")
        scrollTo("Haberler")
        switchBeside("Haberler").performClick()
        // Turning the news card's switch off stores false under its key.
        waitFor { setting("mode_news") == false }
        scrollTo("Döviz")
        // Tapping a card's title makes that card the default mode.
        compose.onNodeWithText("Döviz").performClick()
        waitFor { setting("default_mode") == "MODE_CURRENCY" }

        scrollTo("Otomatik Geçiş")
        switchBeside("Otomatik Geçiş").performClick()
        compose.onNodeWithText("Kaydet").performClick()
        waitFor { setting("routineEnabled") == true }
        // The order of the cards went with the first save.
        assertEquals("mode_weather", (setting("contentOrder") as List<*>).first())
    }

    @Test
    fun clockSettingsSaveColoursPaletteAndHourglassTheme() {
        // A colour saved earlier is read back from the device.
        device.get<DeviceRepository>().setManualIp(device.address)
        runBlocking { device.get<DeviceRepository>().saveSettings(mapOf("face2_date" to "#33CC99")) }
        val vm = show { ClockSettingsScreen("default_2", {}) }
        // The colour dialog takes its starting value from loaded settings, so it must not open
        // before they arrive.
        waitFor { vm.uiState.value.settings != null }
        compose.onNodeWithText("Tarih").performClick()
        // The field shows the hex digits without the # prefix.
        compose.onNode(hasSetTextAction()).assert(hasText("33CC99"))
        compose.onNodeWithText("İptal").performClick()
        compose.onNodeWithText("Saat").performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("ff0000")
        compose.onNodeWithText("Tamam").performClick()
        // The lowercase entry ff0000 is stored with a # and in uppercase as #FF0000.
        waitFor { colour("face2_time") == "#FF0000" }

        scrollTo("Gün batımı")
        compose.onNodeWithText("Gün batımı").performClick()
        // A palette writes several colours at once; only the background value is checked.
        waitFor { colour("face2_bg") == "#1A0A00" }
        scrollTo("Renkleri Sıfırla")
        compose.onNodeWithText("Renkleri Sıfırla").performClick()
        // Reset must clear the colour both on the device and in the view model's copy.
        waitFor { colour("face2_bg") == null && vm.uiState.value.settings?.colors?.get("face2_bg") == null }

        scrollTo("Okyanus")
        compose.onNodeWithText("Okyanus").performClick()
        waitFor { setting("hourglass_theme") == 1L }
    }

    @Test
    fun aShortHexCannotBeConfirmed() {
        show { ClockSettingsScreen("default_2", {}) }
        waitForText("Saat")
        compose.onNodeWithText("Saat").performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("12")
        compose.onNodeWithText("Tamam").assertIsNotEnabled()
        assertEquals(null, colour("face2_time"))
    }

    @Test
    fun weatherSettingsSaveToTheDevice() {
        val vm = show { WeatherSettingsScreen(rememberNavController()) }
        waitFor { vm.uiState.value.weatherSettings != null }
        compose.onNodeWithText("Saatlik").performClick()
        // The display-mode option is stored as its index, 2 for the hourly view.
        waitFor { setting("weather_display_mode") == 2L }
        scrollTo("°F  Fahrenheit")
        compose.onNodeWithText("°F  Fahrenheit").performClick()
        waitFor { setting("weather_unit") == 1L }
        // The city picker searches open-meteo as the user types; a tap saves the place found.
        OpenMeteoStub.register(StubHost.start())
        scrollTo("Şehir veya ilçe seç")
        compose.onNodeWithText("Şehir veya ilçe seç").performClick()
        // Replaces any earlier text, so the search runs on Ank alone.
        compose.onNode(hasSetTextAction()).performTextReplacement("Ank")
        waitForText("Ankara, Türkiye")
        compose.onNodeWithText("Ankara, Türkiye").performClick()
        // Only the city part of the chosen result is stored.
        waitFor { setting("weatherCity") == "Ankara" }
    }
}
