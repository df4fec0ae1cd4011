/*
 * Tests the music screen, the notification settings screen and MediaNotificationService against
 * the device stub. @Before points both DeviceRepository and TokenRepository at the stub and lists
 * the service as an enabled notification listener in secure settings. Effects on the device are
 * read back through the repository: now-playing status, karaoke preference and device log
 * messages. The service tests build the service with Robolectric, call its callbacks directly, and
 * destroy it at the end.
 */
package com.solletro.android.features.plugins

import LyricsStub
import StubHost
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.koin.androidx.compose.KoinAndroidContext
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.solletro.android.composeHost
import com.solletro.android.presentation.screen.BildirimAyarlariScreen
import com.solletro.android.presentation.screen.MuzikEkraniScreen
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicAndNotificationsTest {
    private val device = DeviceStubRule()
    private val compose = composeHost()

    @get:Rule
    val chain: TestRule = RuleChain.outerRule(device).around(withComposeHost(compose))

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val repository get() = device.get<DeviceRepository>()

    @Before
    fun pointAtTheDevice() {
        repository.setManualIp(device.address)
        // The address is saved in both repositories, so code that reads either one reaches the
        // stub.
        device.get<com.solletro.shared.domain.repository.TokenRepository>().saveIp(device.address)
        // Enabled listeners are stored as flattened ComponentNames, so this marks the service as
        // granted notification access.
        Settings.Secure.putString(
            context.contentResolver, "enabled_notification_listeners",
            ComponentName(context, MediaNotificationService::class.java).flattenToString()
        )
    }

    /**
     * Only the message text of each log entry is kept for the assertions.
     */
    private fun logs() = runBlocking { repository.getDeviceLogs().map { it.msg } }

    /**
     * Builds a posted notification for pkg with id 1 and no tag under this process's uid and user,
     * carrying the given title and text.
     */
    private fun notification(pkg: String, title: String, text: String) = StatusBarNotification(
        pkg, pkg, 1, null, Process.myUid(), 0, 0,
        Notification.Builder(context, "c").setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info).build(),
        Process.myUserHandle(), System.currentTimeMillis()
    )

    @Test
    fun muzikScreenSwitchesTheDeviceToThePhoneAndKaraoke() {
        compose.setContent { KoinAndroidContext { PucksTheme { MuzikEkraniScreen(onNavigateBack = {}) } } }
        // "Telefon" must switch the stub into MODE_NOW_PLAYING, after which the karaoke option is
        // shown.
        compose.onNodeWithText("Telefon").performClick()
        awaitUntil { device.stub.currentMode() == "MODE_NOW_PLAYING" }
        compose.onNodeWithText("Karaoke").assertExists()
        // With karaoke off, the device's preferred now-playing source becomes "app".
        runBlocking { repository.setKaraokeMode(false) }
        awaitUntil { runBlocking { repository.getNowPlayingStatus()?.preferredSource } == "app" }
    }

    @Test
    fun aPlayingMediaSessionIsMirroredWithKaraokeLines() {
        // The lyrics are in LRC form with lines at 0.5 s and 3 s, keyed by title, artist and a 200
        // s length matching the 200,000 ms metadata duration.
        LyricsStub.register(StubHost.start()).add("Song", "Band", 200, "[00:00.50]First line\n[00:03.00]Second line", null)
        runBlocking { repository.setKaraokeMode(true) }
        // A player's media session, as Robolectric hosts it: its controller reports the track.
        val controller = MediaController(context, MediaSession(context, "player").sessionToken)
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putString(MediaMetadata.METADATA_KEY_ALBUM, "LP")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
        // Playing at position 1,000 ms and speed 1.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1_000, 1f).build())
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        // The session manager now reports this controller among the active sessions.
        shadowOf(manager).addController(controller)
        val service = Robolectric.buildService(MediaNotificationService::class.java).create().get()
        // buildService only runs create, so the listener callback is invoked by hand.
        service.onListenerConnected()
        awaitUntil { runBlocking { repository.getNowPlayingStatus()?.title } == "Song" }
        assertEquals("Band", runBlocking { repository.getNowPlayingStatus()!!.artist })
        // The karaoke loop waits 2 s of the device clock after a track change.
        awaitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); logs().any { it.startsWith("karaoke") } }
        service.onDestroy()
    }

    @Test
    fun notificationsOfChosenAppsReachTheDeviceAndOthersDoNot() {
        val prefs = context.getSharedPreferences(BildirimAyarlari.PREFS, Context.MODE_PRIVATE)
        // Only com.chat is in the chosen-app set, so notifications from com.other must not be
        // forwarded.
        BildirimAyarlari.updateAppList(prefs, setOf("com.chat"), true, false, 5_000, 1, 0)
        val service = Robolectric.buildService(MediaNotificationService::class.java).create().get()
        // The other app's notification is posted once; the final assertion shows it never reached
        // the log.
        service.onNotificationPosted(notification("com.other", "Spam", "ignore me"))
        // A notification that meets another device request is dropped ("ESP32 busy"): the chat's
        // is posted again, with a new text each time, until one arrives.
        var posted = 0
        awaitUntil {
            // posted++ % 25 == 0 posts on polls 0, 25, 50 and so on. The first text is "Aksam
            // goruselim 1", because posted is already incremented when the string is built.
            if (posted++ % 25 == 0) service.onNotificationPosted(notification("com.chat", "Ayse", "Aksam goruselim $posted"))
            logs().any { it.startsWith("notification from") }
        }
        // distinct() collapses repeated posts, so the list shows the chat app as the only sender.
        assertEquals(listOf("notification from com.chat"), logs().filter { it.startsWith("notification from") }.distinct())
        service.onDestroy()
    }

    @Test
    fun notificationSettingsAreSavedAndTheTestNotificationIsSent() {
        // The granted value is saved and then cleared, so the screen first shows its access
        // prompt.
        val listener = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", null)
        compose.setContent { KoinAndroidContext { PucksTheme { BildirimAyarlariScreen({}, {}, {}) } } }
        compose.onNodeWithText("Bildirim erişimi gerekli").assertExists()
        // Access granted in the system settings counts once the user comes back to the screen.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", listener)
        // Taking the activity down to STARTED and back to RESUMED lets the screen re-read the
        // restored setting.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Bildirim erişimi gerekli").assertDoesNotExist()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Büyük"))
        // Choosing "Büyük" is stored as notif_size 2, as checked at the end.
        compose.onNodeWithText("Büyük").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Test Bildirimi At"))
        compose.onNodeWithText("Test Bildirimi At").performClick()
        // The test notification shows up as a "notification from" line in the device log.
        awaitUntil { logs().any { it.startsWith("notification from") } }
        val prefs = context.getSharedPreferences(BildirimAyarlari.PREFS, Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("notif_size", -1))
        assertTrue(prefs.contains("selected_apps"))
    }
}
