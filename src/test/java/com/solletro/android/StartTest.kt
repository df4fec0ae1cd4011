package com.solletro.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.solletro.android.locale.AppStrings
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StartTest {
    @get:Rule val device = DeviceStubRule()
    /**
     * Empty rule: it launches no activity itself; it only sees the MainActivity started by
     * Robolectric in each test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = awaitUntil { compose.waitForIdle(); shown(text) }
    /**
     * Explicit VIEW intent carrying the link's URI, aimed at MainActivity as a tapped app link
     * would be.
     */
    private fun link(uri: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri), ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test
    fun theStartLeadsThroughSignInAndTheControlPanelToEveryRoute() {
        // Paired first, so the app finds a saved, reachable device when it starts.
        device.pairTheApp()

        // setup() moves the activity through create, start and resume, which runs the app's start
        // flow.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText("Misafir olarak devam et")
        compose.onNodeWithText("Misafir olarak devam et").performClick()
        val title = AppStrings.get("control_panel")
        waitForText(title)
        for (key in listOf(
            "clock_settings", "custom_clock", "other_clock_faces", "weather", "gif_upload", "image_upload",
            "gallery_pick", "gif_studio", "gif_market", "sticker", "sticker_studio", "slideshow", "screenshot",
            "screen_cycle_order", "builtin_plugins", "friends_remote_media", "send_gif", "remote_control", "alarms",
            "statistics", "device_logs", "error_report", "software_update", "saved_devices", "media_screen",
            "notifications", "settings_title",
        )) {
            // Scrolls the control panel's list until the entry is composed, so entries below the
            // visible area can be clicked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(AppStrings.get(key)))
            compose.onNodeWithText(AppStrings.get(key)).performClick()
            // The title disappearing is the sign that the entry navigated away from the control
            // panel.
            awaitUntil { compose.waitForIdle(); !shown(title) }
            activity.onBackPressedDispatcher.onBackPressed()
            // Back must return to the control panel before the next entry is looked up.
            waitForText(title)
        }
    }

    @Test
    fun theStartSchedulesItsWorkAndAppLinksOpenTheirScreens() {
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
            .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        assertEquals(
            setOf("DataUpdateWorker", "FriendInboxWorker", "SolleTroSyncWorker", "UpdateCheckWorker"),
            work.flatMap { it.tags }.filter { it.startsWith("com.solletro") }.map { it.substringAfterLast('.') }.toSet()
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("pucks://tamagochi")).setup()
        waitForText("Tamagochi")
        // Sends the link to the already running activity, which has to switch screens without
        // being recreated.
        controller.newIntent(link("pucks://updates"))
        waitForText("Firmware Güncelle")
    }
}
