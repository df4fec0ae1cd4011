/*
 * Drives SettingsScreen against a stubbed device and checks that switching the clock format and
 * choosing the analog face reach the device's settings. The saved IP points the screen at the stub
 * before content is set, and saves are awaited by moving the main looper's clock by hand.
 */
package com.solletro.android.settings

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solletro.android.composeHost
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.TokenRepository
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val device = DeviceStubRule()
    private val compose = composeHost()

    @get:Rule
    val chain: TestRule = RuleChain.outerRule(device).around(withComposeHost(compose))

    @Test
    fun faceAndClockFormatChosenOnTheScreenAreSavedToTheDevice() {
        device.get<TokenRepository>().saveIp(device.address)
        compose.setContent { KoinContext { PucksTheme { SettingsScreen() } } }
        // Waits for the hour-format label so the controls exist before any click.
        awaitUntil { compose.onAllNodesWithText(AppStrings.get("hour_format_24")).fetchSemanticsNodes().isNotEmpty() }

        compose.onAllNodes(isToggleable()).onFirst().performClick() // 24-hour clock: on -> off
        compose.onNodeWithText(AppStrings.get("clock_digital")).performClick()
        compose.onNodeWithText(AppStrings.get("clock_analog")).performClick()
        // Saves wait for 300 ms without edits.
        awaitUntil {
            // Each poll moves the paused main looper 100 ms so the delayed save can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            device.stub.settings()["defaultFace"] == 1L
        }
        // Read once the face has arrived; the format was switched before it in the same burst of
        // edits.
        assert(device.stub.settings()["is24HourFormat"] == false)
    }
}
