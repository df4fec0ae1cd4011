/*
 * Drives each built-in plugin screen, and one catalogue plugin, through the Compose test host
 * against the device stub, then checks what the stub recorded: plugin settings, current mode,
 * active plugins, drawing bytes, scheduled work and posted notifications. Most tests open the
 * market with openMarket, install and open the plugin with installAndOpenBuiltin, act on the
 * screen, and poll waitUntilHolds until the stub's settings for the plugin id reach the expected
 * values. Two tests seed the repository directly instead, calling setManualIp first so that the
 * install and save calls reach the stub. The settings helper reads the stub fresh on every call,
 * so it can sit inside polling conditions.
 */
package com.solletro.android.features.plugins

import OpenMeteoStub
import StubHost
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.solletro.android.composeHost
import com.solletro.android.features.screenmarket.described
import com.solletro.android.features.screenmarket.installAndOpenBuiltin
import com.solletro.android.features.screenmarket.marketDevice
import com.solletro.android.features.screenmarket.openMarket
import com.solletro.android.features.screenmarket.show
import com.solletro.android.features.screenmarket.tapInList
import com.solletro.android.features.screenmarket.waitFor
import com.solletro.android.features.screenmarket.waitUntilHolds
import com.solletro.android.features.screenmarket.waitForText
import com.solletro.android.withComposeHost
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each plugin screen as the market's built-in list (or its installed list) opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PluginScreensTest {
    /**
     * Device stub rule from marketDevice: it supplies the stub, its address and Koin lookups
     * through get.
     */
    @get:Rule
    val device = marketDevice()
    /**
     * Not annotated as a rule itself; it reaches JUnit only through the chain rule that
     * withComposeHost builds around it.
     */
    private val compose = composeHost()
    @get:Rule
    val chain: TestRule = withComposeHost(compose)

    /**
     * orEmpty turns a plugin with no stored settings into an empty map, so a key lookup inside a
     * polling condition gives null instead of failing on a null map.
     */
    private fun settings(id: String) = device.stub.pluginSettings(id).orEmpty()

    @Test
    fun tamagochiCareIsMirroredToTheDevice() {
        compose.openMarket(device)
        compose.installAndOpenBuiltin("Tamagochi")
        // Polls for up to 20 s until both the stored name and the stub's mode hold; if either
        // never holds, the check in waitUntilHolds fails the test.
        compose.waitUntilHolds { settings("tamagochi")["name"] == "Gifi" && device.stub.currentMode() == "MODE_CUSTOM_SCREEN" }
        compose.onNodeWithText("Klasik mama", substring = true).performClick()
        compose.waitUntilHolds { settings("tamagochi")["last_event"] == "eat" }
        // Read only after last_event is "eat", so the inventory checked here is the one saved by
        // the same tap.
        assertTrue(settings("tamagochi")["inventory"].toString().contains("classic:3"))
        compose.onNodeWithText("Isim ve renkler", substring = true).performClick()
        // onNode requires exactly one editable text node, so this relies on the name dialog
        // showing a single field.
        compose.onNode(hasSetTextAction()).performTextReplacement("Pamuk")
        compose.onNodeWithText("Kaydet").performClick()
        compose.waitUntilHolds { settings("tamagochi")["name"] == "Pamuk" }
    }

    @Test
    fun tamagochiNeedsRemindWithANotification() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Must run before WorkManager.getInstance so that the later lookups and the enqueue go to
        // the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val repository = device.get<DeviceRepository>()
        repository.setManualIp(device.address)
        runBlocking {
            repository.installBuiltinPlugin("tamagochi", "Tamagochi", "robot")
            repository.savePluginSettings("tamagochi", mapOf("name" to "Robi", "hunger" to "10"))
        }
        // Shows the screen directly, with no market in between, so the plugin and settings seeded
        // above are its only state.
        compose.show { TamagochiScreen(onNavigateBack = {}) }
        compose.waitForText("Robi", substring = true)
        // The single toggle has to both enqueue the unique work checked next and request the
        // notification permission checked after it.
        compose.onNode(isToggleable()).performClick()
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("pucks_tamagochi_needs").get().size)
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())

        // Runs the worker body directly rather than through WorkManager, so the notification below
        // comes from this call alone; single() fails if it posted none or more than one.
        runBlocking { TestListenableWorkerBuilder<TamagochiNeedsWorker>(context).build().doWork() }
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // The key "android.text" is the notification's main text extra.
        assertEquals("Robi acıktı \uD83C\uDF54 — beslemeyi unutma!", posted.single().extras.getCharSequence("android.text").toString())
    }

    @Test
    fun ekranNotuSendsTheNoteWithItsStyle() {
        compose.openMarket(device)
        compose.installAndOpenBuiltin("Ekran Notu")
        compose.onNode(hasSetTextAction()).performTextInput("Toplantı 15:00")
        compose.onNodeWithText("Kalın").performClick()
        compose.onNodeWithText("Ekrana Gönder").performClick()
        // Waits on the note alone; the style and colour keys asserted next are expected to be
        // saved by the same send.
        compose.waitUntilHolds { settings("ekran_notu")["not"] == "Toplantı 15:00" }
        assertEquals("1", settings("ekran_notu")["stil"])
        assertEquals("#FFFFFF", settings("ekran_notu")["yazi_rengi"])
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // a small phone: the send button is below the square canvas
    fun ekranCizimiSendsTheDrawingAs240JpegInstallingThePluginFirst() {
        compose.openMarket(device)
        compose.installAndOpenBuiltin("Ekran Çizimi")
        // Removes the plugin from the device right after the install, so the send has to install
        // it again; the activePlugins assertion below checks that it did.
        runBlocking { device.get<DeviceRepository>().deleteScreenPlugin("ekran_cizimi") }
        // One swipe across the canvas draws a single stroke, which the screen counts as "1 adım".
        compose.onNode(described("Çizim alanı")).performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 200f)) }
        val screen = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Scrolling fails until the step text exists, so runCatching turns each failure into
        // another poll until the stroke has registered.
        compose.waitUntil(20_000) { runCatching { screen.performScrollToNode(hasText("1 adım")) }.isSuccess }
        screen.performScrollToNode(hasText("Ekrana Gönder"))
        compose.onNodeWithText("Ekrana Gönder").performClick()
        compose.waitUntilHolds { device.stub.drawingBytes() != null }
        // Decodes the uploaded bytes to check the pixel width the app scales the drawing to.
        val bitmap = device.stub.drawingBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(240, bitmap.width)
        assertEquals(listOf("ekran_cizimi"), device.stub.activePlugins())
    }

    @Test
    fun sosyalPilReadsBackTheLevelAndSendsTheNewOne() {
        // Seeds level 30 and a note so the test can check that the screen reads the stored values
        // back.
        val repository = device.get<DeviceRepository>()
        repository.setManualIp(device.address)
        runBlocking {
            repository.installBuiltinPlugin("sosyal_pil", "Sosyal Pil", "pil")
            repository.savePluginSettings("sosyal_pil", mapOf("level" to "30", "note" to "yorgun"))
        }
        compose.openMarket(device)
        // Only an open button is awaited, because the plugin is already installed.
        compose.waitFor(described("Aç Sosyal Pil"))
        compose.onNode(described("Aç Sosyal Pil")).performClick()
        compose.waitForText("%30")
        compose.onNode(hasSetTextAction()).performTextReplacement("yorgun ama mutlu")
        // Matching on a click action as well picks the button and not another node that only shows
        // "Uygula".
        compose.onNode(hasClickAction() and hasText("Uygula")).performClick()
        compose.waitUntilHolds { settings("sosyal_pil")["note"] == "yorgun ama mutlu" }
        // The level must survive the note change, both on screen and on the device.
        compose.onNodeWithText("%30").assertExists()
        assertEquals("30", settings("sosyal_pil")["level"])
    }

    @Test
    fun customTimerStartsOnTheDevice() {
        compose.openMarket(device)
        compose.installAndOpenBuiltin("Zamanlayıcı")
        compose.onNodeWithText("+1 dk").performClick()
        compose.onNodeWithText("Başlat").performClick()
        compose.waitUntilHolds { settings("custom_timer")["ct_active"] == "1" }
        // 360 is the stored total after a single "+1 dk" tap.
        assertEquals("360", settings("custom_timer")["ct_total_sec"])
        // The button text changing to "Durdur" shows that the screen reflects the running timer.
        compose.waitForText("Durdur")
    }

    @Test
    fun waterReminderSavesEachChange() {
        compose.openMarket(device)
        compose.installAndOpenBuiltin("Su Hatırlatıcı")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("+250 ml").performClick()
        // One toggle and one "+250 ml" tap must each be saved; the goal is waited on first, since
        // it is the later change.
        compose.waitUntilHolds { settings("su_hatirlatici")["water_goal_ml"] == "2250" }
        assertEquals("1", settings("su_hatirlatici")["water_active"])
    }

    @Test
    fun ileriHavaSendsTheThreeDayForecastOfTheCitySearched() {
        compose.openMarket(device)
        // A catalogue plugin, installed through "Yükle" rather than "Kur".
        compose.tapInList(described("Yükle İleri Hava"))
        compose.waitForText("İleri Hava yüklendi ve aktif edildi.", substring = true)
        compose.tapInList(hasText("İleri Hava") and hasClickAction())
        // A partial name; the screen has to search and offer the full "Ankara, Türkiye".
        compose.onNode(hasSetTextAction()).performTextInput("Ank")
        compose.onNodeWithText("Ara").performClick()
        compose.waitForText("Ankara, Türkiye")
        compose.waitForText("ESP32'ye Gönder")
        compose.onNodeWithText("ESP32'ye Gönder").performClick()
        compose.waitUntilHolds { settings("ileri_hava")["sehir"] == "Ankara, Türkiye" }
        // The expected highs come from an OpenMeteoStub registered on a new StubHost, so the
        // assertion depends on the stub giving the same data at each registration.
        val meteo = OpenMeteoStub.register(StubHost.start())
        val ankara = meteo.nearest(39.92, 32.85)
        // Compares days 0 to 2 as strings: meteo.high for day n must equal the stored gunN_max.
        assertEquals((0..2).map { meteo.high(ankara, it).toString() }, (0..2).map { settings("ileri_hava")["gun${it}_max"] })
        assertEquals("Bugün", settings("ileri_hava")["gun0_ad"])
    }
}
