/*
 * Drives DeviceViewModel and DeviceRepository, taken from Koin through DeviceStubRule, against
 * DeviceStub over loopback HTTP, one device job per test. View-model results are observed by
 * polling: awaitUntil idles the main looper and sleeps until the UI state, or DeviceStub's own
 * state, shows the outcome. Most tests begin with paired(), which sets DeviceStub's address, lets
 * DeviceStub draw a fresh code, sends that code and waits for a token.
 */
package com.solletro.shared

import android.os.Looper
import com.solletro.shared.data.model.Alarm
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.time.Duration

/** The device jobs of the shared layer, through DeviceViewModel and DeviceRepository as Koin joins them. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @get:Rule
    val device = DeviceStubRule()

    /**
     * Lazy, so Koin is first asked for the view model inside a test, after the rule's before() has
     * started DeviceStub, not when the class is constructed.
     */
    private val vm by lazy { device.get<DeviceViewModel>() }
    private val state get() = vm.uiState.value

    private fun paired(): DeviceViewModel {
        vm.setDeviceIp(device.address)
        vm.triggerPairingScreen()
        // DeviceStub's code is empty from its reset() until a GET /initiate_pairing draws one, so
        // this waits for that request to arrive.
        awaitUntil { !device.stub.pairingCode().isNullOrEmpty() }
        vm.pairWithCode(device.stub.pairingCode())
        awaitUntil { state.pairingToken != null }
        return vm
    }

    @Test
    fun pairsWithThePrintedCodeAndRefusesAWrongOne() {
        vm.setDeviceIp(device.address)
        vm.triggerPairingScreen()
        awaitUntil { !device.stub.pairingCode().isNullOrEmpty() }
        // Any six-digit code other than the shown one will do. DeviceStub answers 401 and keeps
        // its pending code, so the right code below still pairs.
        vm.pairWithCode("000000".takeIf { it != device.stub.pairingCode() } ?: "111111")
        awaitUntil { state.error != null }
        assertNull(state.pairingToken)

        vm.pairWithCode(device.stub.pairingCode())
        awaitUntil { state.pairingToken != null }
        val tokens = device.get<TokenRepository>()
        // The token is expected under both the address and the device_id that DeviceStub returned
        // with it.
        assertEquals(state.pairingToken, tokens.getTokenForDevice(device.address))
        assertEquals(state.pairingToken, tokens.getTokenForDevice(device.stub.deviceId()))
    }

    @Test
    fun autoConnectFindsTheSavedPairedDevice() {
        paired()
        val next = device.get<DeviceViewModel>()
        var connected: Boolean? = null
        next.autoConnect(onSuccess = { connected = true }, onFailure = { connected = false })
        awaitUntil { connected != null }
        assertEquals(true, connected)
    }

    @Test
    fun heartbeatMarksTheDeviceLostAndReconnects() {
        paired()
        awaitUntil { state.deviceStats != null }
        // The port is kept so the replacement DeviceStub listens at the same address the view
        // model already holds.
        val port = device.stub.port()
        device.stub.stop()
        // Each pass moves the main looper's clock on 16 seconds, so delayed work on it comes due
        // without waiting that long in real time.
        awaitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); !state.isDeviceConnected }
        device.stub = DeviceStub.start(port)
        vm.reconnectDevice()
        awaitUntil { state.isDeviceConnected }
    }

    @Test
    fun settingsAreReadAndSaved() {
        paired().getSettings()
        awaitUntil { state.settings != null }
        vm.saveSettingsImmediately(state.settings!!.copy(is24HourFormat = false, mode_news = true))
        awaitUntil { device.stub.settings()["mode_news"] == true }
        // is24HourFormat starts true in DeviceStub, so false here shows that the save arrived.
        assertEquals(false, device.stub.settings()["is24HourFormat"])
    }

    @Test
    fun clockFaceColoursThemesAndPrayerOptions() {
        paired().getSettings()
        awaitUntil { state.settings != null }
        vm.saveDeviceColors(mapOf("time_color" to "#FF0000"))
        vm.setHourglassTheme(3)
        vm.setPrayerOnHome(true)
        vm.setPrayerCity("Ankara")
        var themed: Boolean? = null
        vm.applyClockFaceTheme("default_2", "#000000", "#00FF00") { themed = it }
        // Waits for the theme callback and for prayerCity, the last setting sent above, to reach
        // DeviceStub before reading the settings back.
        awaitUntil { themed != null && device.stub.settings()["prayerCity"] == "Ankara" }
        assertEquals(true, themed)
        vm.getSettings()
        awaitUntil { state.settings?.prayerCity == "Ankara" }
        val settings = state.settings!!
        // DeviceStub keeps colours in the one colors map returned with the settings, whether they
        // were sent as flat face keys or inside colors.
        assertEquals("#FF0000", settings.colors["time_color"])
        assertEquals(3, settings.hourglass_theme)
        assertTrue(settings.prayer_on_home)
    }

    @Test
    fun remoteControlChangesTheDeviceMode() {
        paired().sendRemoteControlCommand("set_mode", "MODE_WEATHER")
        awaitUntil { device.stub.currentMode() == "MODE_WEATHER" }
        vm.getDeviceStats()
        awaitUntil { state.deviceStats?.current_mode == "MODE_WEATHER" }
    }

    @Test
    fun notificationWeatherBrightnessAndLanguageReachTheDevice() {
        var sent: Boolean? = null
        paired().sendNotification("Chat", "Hi", "Hello there", "com.chat", 5_000, onResult = { ok, _ -> sent = ok })
        vm.saveWeatherSettings(WeatherSettings(weatherCity = "Izmir", weather_unit = 1))
        vm.setBrightness(40)
        vm.uploadLangFile("en")
        awaitUntil { sent != null }
        assertEquals(true, sent)
        vm.getWeatherSettings()
        awaitUntil { state.weatherSettings?.weatherCity == "Izmir" }
        assertEquals(1, state.weatherSettings!!.weather_unit)
        // Compared as 40L because DeviceStub's JSON reader stores integers as Long.
        awaitUntil { device.stub.settings()["brightness"] == 40L && device.stub.settings()["language"] == "en" }
        vm.getDeviceLogs()
        // DeviceStub logs each state change it handles, so a message naming the language shows
        // that the language change reached it.
        awaitUntil { state.deviceLogs.any { "language" in it.msg } }
        vm.clearDeviceLogs()
        awaitUntil { state.deviceLogs.isEmpty() }
    }

    @Test
    fun alarmsAreSavedAndSwitched() {
        // repeatMask 0b0111110 is 62, inside the 0..127 range DeviceStub accepts for that field.
        paired().saveAlarm(Alarm(enabled = true, hour = 7, minute = 30, label = "Work", repeatMask = 0b0111110))
        vm.setAlarmSystemEnabled(false)
        vm.loadAlarms()
        awaitUntil { state.alarms?.alarms?.any { it.label == "Work" && it.hour == 7 } == true && state.alarms?.systemEnabled == false }
    }

    @Test
    fun screenPluginsInstallActivateUpToThreeAndDelete() = runBlocking {
        val repository = paired().deviceRepository
        // Four installs go against DeviceStub's limit of three active plugins. It refuses the
        // fourth activation but still lists the plugin, so 4 are listed and 3 are active.
        for (id in listOf("p1", "p2", "p3", "p4")) {
            repository.installBuiltinPlugin(id, id.uppercase(), "test", "1.0", "content_only")
        }
        val plugins = vm.getScreenPluginsSnapshot()
        assertEquals(4, plugins.size)
        assertEquals(3, plugins.count { it.isActive })
        repository.deleteScreenPlugin("p1")
        assertFalse(vm.getScreenPluginsSnapshot().any { it.id == "p1" })
    }

    @Test
    fun firmwareSelfUpdateEndsOnTheNewVersion() {
        // The NUL after the JSON ends the tag where DeviceStub's fwMeta stops reading, so a
        // finished upload sets its version to 9.1.0 and its build to 910.
        val firmware = ByteArray(9_000) { (it % 251).toByte() } +
            "SOLLETRO_FW_META:{\"version\":\"9.1.0\",\"build\":910}\u0000".toByteArray()
        // Lowercase hex is the 64-digit form DeviceStub's self_update_begin requires, and
        // DeviceStub compares it with the digest of the received bytes at finish.
        val sha = MessageDigest.getInstance("SHA-256").digest(firmware).joinToString("") { "%02x".format(it) }
        var result: Boolean? = null
        paired().uploadSelfMigrationFirmware(firmware, "fw.bin", sha, onResult = { ok, _ -> result = ok })
        awaitUntil(60_000) { result != null }
        assertEquals(true, result)
        var done: Boolean? = null
        vm.pollSelfMigrationCompletion("9.1.0", 910, onStatus = {}, onResult = { ok, _ -> done = ok })
        awaitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); done != null }
        assertEquals(true, done)
        assertEquals("9.1.0", device.stub.firmwareVersion())
        assertEquals("9.1.0", state.connectedFirmwareVersion)
    }

    @Test
    fun repositoryUploadsAreConfirmedByTheDevice() = runBlocking {
        val repository = device.get<DeviceRepository>()
        repository.setManualIp(device.address)
        // The bytes run from FF D8 at the start to FF D9 at the end, though DeviceStub's
        // upload_image checks only the first two bytes.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + ByteArray(500) { it.toByte() } + byteArrayOf(0xFF.toByte(), 0xD9.toByte())
        repository.uploadImage(jpeg, "photo.jpg")
        assertArrayEquals(jpeg, device.stub.imageBytes())
        // 240 * 240 * 2 = 115200 bytes, a bare RGB565 frame. DeviceStub also accepts 115212 bytes
        // with a GT56 header, but the size check expects the bare frame to be what was stored.
        val raw = ByteArray(240 * 240 * 2) { (it % 7).toByte() }
        repository.uploadImageRaw565(raw)
        assertEquals(raw.size, device.stub.imageBytes()!!.size)
    }

    @Test
    fun factoryResetForgetsTheDeviceHereAndThere() {
        paired().getSettings()
        awaitUntil { state.settings != null }
        // mode_news is turned on first so the reset has something to undo: DeviceStub's reset()
        // puts it back to false.
        vm.saveSettingsImmediately(state.settings!!.copy(mode_news = true))
        awaitUntil { device.stub.settings()["mode_news"] == true }
        var done = false
        vm.factoryReset { done = true }
        awaitUntil { done }
        assertNotNull(device.stub.settings()["mode_news"])
        assertEquals(false, device.stub.settings()["mode_news"])
        assertTrue(device.get<TokenRepository>().getSavedDeviceIds().isEmpty())
        assertNull(state.pairingToken)
    }
}
