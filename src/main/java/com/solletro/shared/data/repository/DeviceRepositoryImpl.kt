/*
 * Sends every device request through one of a few session wrappers, which share one coroutine
 * mutex and set the device API base URL before the request runs. withDeviceSession waits in line
 * for the mutex. withDeviceSessionFast first refuses while the exclusive-transfer flag is set,
 * then waits. tryWithDeviceSession and tryHeartbeat return null instead of waiting when the flag
 * is set or the mutex is held. Large uploads set that flag around a waiting session, so the
 * non-waiting callers back off. ensureConnection chooses the address in this order (manual IP,
 * then saved IP, then discovery) and keeps the resolved base URL so later calls skip that work.
 */
package com.solletro.shared.data.repository

import com.solletro.shared.data.model.Alarm
import com.solletro.shared.data.model.AlarmsResponse
import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.DeviceApiImpl
import com.solletro.shared.data.model.DeviceInfoResponse
import com.solletro.shared.data.model.GifStatusResponse
import com.solletro.shared.data.model.InstalledClockFace
import com.solletro.shared.data.model.NowPlayingLogEntry
import com.solletro.shared.data.model.NowPlayingStatusResponse
import com.solletro.shared.data.model.RemoteTextStyle
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.data.model.SelfUpdateStatusResponse
import com.solletro.shared.data.remote.DeviceLogEntry
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.data.remote.ScreenPluginsResponse
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.domain.repository.DeviceDiscovery
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.util.ioDispatcher
import com.solletro.shared.util.resolveHostnameOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Device uploads and the self-update, stats and device-info calls. Every call runs
// inside a device session; uploads also run as an exclusive transfer.


// Forwards clock face, weather, brightness and screen plugin requests to the
// device API inside a device session.

/**
 * Device Repository Implementation
 */


// Device setters (media display mode, media screen style, hourglass theme, karaoke mode, prayer
// settings) and the karaoke line sender, each sending its call through a device session; the
// setters also log failures before rethrowing them.

/**
 * Repository that forwards device requests to the device API,
 * serialised through a shared mutex.
 */

class DeviceRepositoryImpl(
    private val deviceDiscovery: DeviceDiscovery,
    internal val deviceApi: DeviceApi,
    private val tokenRepository: TokenRepository
) : DeviceRepository {

    /**
     * Holds the first device found by discovery. ensureConnection falls back to a saved IP or a
     * new discovery only while this is null.
     */
    private var device: Device? = null
    /**
     * Resolved base URL built from manualIp. While it is set, ensureConnection returns at once.
     * setManualIp clears it, so the next session resolves the address again.
     */
    private var resolvedBaseUrl: String? = null
    /**
     * When set, ensureConnection uses this address before the discovered device or the saved IP.
     */
    private var manualIp: String? = null

    /**
     * Marked volatile so a value written by runExclusiveTransfer is seen by the checks in the
     * session wrappers, which run on ioDispatcher threads. It is only a flag and gives no mutual
     * exclusion.
     */
    @Volatile
    private var exclusiveTransferActive: Boolean = false

    /**
     * A kotlinx Mutex is not reentrant. A block run inside a session must not call another session
     * wrapper of this class. A waiting wrapper would suspend on the lock the caller already holds,
     * and a tryLock wrapper would return null.
     */
    private val deviceRequestMutex = Mutex()

    /**
     * first() suspends until the discovery flow emits, and it throws NoSuchElementException if the
     * flow completes without emitting. The base URL changes only when deviceApi is a
     * DeviceApiImpl.
     */
    override suspend fun discoverDevice() {
        device = deviceDiscovery.startDiscovery().first()
        device?.let {
            (deviceApi as? DeviceApiImpl)?.setBaseUrl(
                "http://${it.ipAddress}:${it.port}"
            )
        }
    }

    /**
     * The fixed host is returned when deviceApi is not a DeviceApiImpl or when it has no base URL.
     */
    override fun getDeviceBaseUrl(): String =
        (deviceApi as? DeviceApiImpl)?.getBaseUrl() ?: "http://pucks.local"

    /**
     * A non-null ip becomes the base URL at once, without hostname resolution. Because
     * resolvedBaseUrl is cleared, the next ensureConnection resolves it and sets the URL again. A
     * null ip leaves the current base URL in place and returns ensureConnection to the device or
     * saved-IP path.
     */
    override fun setManualIp(ip: String?) {
        manualIp = ip
        resolvedBaseUrl = null
        if (ip != null) (deviceApi as? DeviceApiImpl)?.setBaseUrl("http://$ip")
    }

    /**
     * The result has at most one entry, and is empty before discovery succeeds.
     */
    override fun getDiscoveredDevices(): List<Device> = listOfNotNull(device)

    /**
     * Calls the API directly, without the mutex or ensureConnection, so an address can be probed
     * while another request holds the device.
     */
    override suspend fun checkConnection(ip: String): Boolean =
        deviceApi.checkConnection(ip)

    // Skips the heartbeat instead of waiting while a transfer or another request holds the device.
    override suspend fun tryHeartbeat(): DeviceStats? = withContext(ioDispatcher) {
        if (exclusiveTransferActive) return@withContext null
        if (!deviceRequestMutex.tryLock()) return@withContext null
        // The try begins only after tryLock has succeeded, so finally releases a lock this call
        // owns, even if ensureConnection or the stats request throws.
        try {
            ensureConnection()
            deviceApi.getHeartbeatStats()
        } finally {
            deviceRequestMutex.unlock()
        }
    }

    /**
     * Reads use the waiting session. They line up for the mutex and, unlike the fast variant, do
     * not check the exclusive-transfer flag.
     */
    override suspend fun getAlarms(): AlarmsResponse = withDeviceSession {
        deviceApi.getAlarms()
    }

    /**
     * Fast session: throws IllegalStateException("ESP32 busy") during an exclusive transfer
     * instead of waiting for it to end.
     */
    override suspend fun saveAlarm(alarm: Alarm) {
        withDeviceSessionFast {
            deviceApi.saveAlarm(alarm)
        }
    }

    override suspend fun setAlarmSystemEnabled(enabled: Boolean) {
        withDeviceSessionFast {
            deviceApi.setAlarmSystemEnabled(enabled)
        }
    }

    override suspend fun getSettings(): Map<String, String> = withDeviceSession {
        deviceApi.getSettings()
    }

    override suspend fun saveSettings(settings: Map<String, String>) {
        withDeviceSessionFast {
            deviceApi.saveSettings(settings)
        }
    }
    /**
     * The flag is set before the session waits for the mutex. Fast and non-waiting callers
     * therefore back off while this upload is still waiting in line, not only while it runs.
     */
    override suspend fun uploadGif(data: ByteArray, filename: String, speed: Int, loopMode: Int) {
        runExclusiveTransfer {
            withDeviceSession {
                uploadGifBody(data, speed, loopMode)
            }
        }
    }

    override suspend fun uploadGifFileOnly(
        data: ByteArray,
        filename: String,
        speed: Int,
        loopMode: Int
    ) {
        runExclusiveTransfer {
            withDeviceSession {
                uploadGifFileOnlyBody(data, speed, loopMode)
            }
        }
    }

    override suspend fun uploadImage(data: ByteArray, filename: String) {
        runExclusiveTransfer { withDeviceSession { uploadImageBody(data, filename) } }
    }

    override suspend fun uploadImageRaw565(data: ByteArray) {
        runExclusiveTransfer { withDeviceSession { uploadImageRaw565Body(data) } }
    }

    override suspend fun uploadFirmware(data: ByteArray, filename: String) {
        runExclusiveTransfer { withDeviceSession { uploadFirmwareBody(data, filename) } }
    }

    override suspend fun getSelfUpdatePrecheck(): SelfUpdatePrecheckResponse =
        withDeviceSession { deviceApi.getSelfUpdatePrecheck() }

    /**
     * The sha256 string and onProgress are handed to deviceApi unchanged. Progress is reported
     * from that call as a phase, a percentage (null while the device applies it) and a message.
     */
    override suspend fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: (phase: Int, progress: Int?, detail: String) -> Unit
    ) {
        // The flag stays set for the whole call, including the time spent on progress callbacks.
        runExclusiveTransfer {
            withDeviceSession {
                uploadSelfMigrationFirmwareBody(data, filename, sha256, onProgress)
            }
        }
    }

    override suspend fun cancelSelfUpdate() {
        withDeviceSession { deviceApi.cancelSelfUpdate() }
    }

    override suspend fun recoverSelfUpdate(): SelfUpdateStatusResponse =
        withDeviceSession { deviceApi.recoverSelfUpdate() }

    override suspend fun getSelfUpdateStatus(): SelfUpdateStatusResponse =
        withDeviceSession { deviceApi.getSelfUpdateStatus() }

    override suspend fun getDeviceStats(): DeviceStats =
        withDeviceSession { deviceApi.getDeviceStats() }

    /**
     * Any exception from getDeviceStats, including a failure to connect, produces null rather than
     * an error. "connected" is true only for a non-blank SSID, so a null or "" ssid gives false.
     */
    override suspend fun testMarketConnection(): JsonObject? =
        runCatching { getDeviceStats() }.getOrNull()?.let { stats ->
            buildJsonObject { put("connected", !stats.ssid.isNullOrBlank()) }
        }

    override suspend fun getDeviceInfo(): DeviceInfoResponse =
        withDeviceSession { deviceApi.getDeviceInfo() }

    override suspend fun setRaw565SwapBytes(enabled: Boolean): Boolean = withDeviceSessionFast {
        deviceApi.setRaw565SwapBytes(enabled)
    }

    override suspend fun setJpegSwapBytes(enabled: Boolean): Boolean = withDeviceSessionFast {
        deviceApi.setJpegSwapBytes(enabled)
    }

    override suspend fun sendRemoteControlCommand(action: String, mode: String?) {
        withDeviceSessionFast {
            // A null mode is sent as an empty string.
            deviceApi.sendRemoteControlCommand(action, mode.orEmpty())
        }
    }

    override suspend fun getScreenshot(): ByteArray = withDeviceSession {
        deviceApi.getScreenshot()
    }

    override suspend fun resetColors(clockFaceId: Int) {
        withDeviceSessionFast {
            deviceApi.resetColors(clockFaceId)
        }
    }

    /**
     * Slides use a plain waiting session, not runExclusiveTransfer, so fast callers are not
     * refused while a slide uploads.
     */
    override suspend fun uploadSlide(data: ByteArray, index: Int, variant: String) {
        withDeviceSession {
            deviceApi.uploadSlide(data, index, variant)
        }
    }

    override suspend fun saveSlideshowConfig(
        interval: Int,
        transition: Int,
        count: Int,
        shuffle: Boolean,
        scaleUp: Boolean
    ) {
        withDeviceSession {
            deviceApi.saveSlideshowConfig(interval, transition, count, shuffle, scaleUp)
        }
    }

    override suspend fun deleteMedia() {
        withDeviceSession {
            deviceApi.deleteMedia()
        }
    }

    override suspend fun factoryReset() {
        withDeviceSession {
            deviceApi.factoryReset()
        }
    }

    override suspend fun saveDeviceSettings(settings: DeviceSettings) {
        withDeviceSessionFast {
            deviceApi.saveDeviceSettings(settings)
        }
    }

    override suspend fun uploadCustomClock(json: String) {
        withDeviceSession {
            deviceApi.uploadCustomClock(json)
        }
    }

    override suspend fun getInstalledClockFaces(): List<InstalledClockFace> =
        withDeviceSession { deviceApi.getInstalledClockFaces() }

    override suspend fun installClockFace(id: String, configJson: String, previewBytes: ByteArray?): Boolean =
        withDeviceSession { deviceApi.installClockFace(id, configJson, previewBytes) }

    override suspend fun deleteClockFace(id: String): Boolean =
        withDeviceSession { deviceApi.deleteClockFace(id) }

    override suspend fun activateClockFace(id: String): Boolean =
        withDeviceSessionFast { deviceApi.activateClockFace(id) }

    override suspend fun setClockFaceTheme(id: String, bg: String, color: String) {
        withDeviceSession { deviceApi.setClockFaceTheme(id, bg, color) }
    }

    override suspend fun getWeatherSettings(): WeatherSettings =
        withDeviceSession { deviceApi.getWeatherSettings() }

    override suspend fun saveWeatherSettings(settings: WeatherSettings) {
        withDeviceSessionFast { deviceApi.saveWeatherSettings(settings) }
    }

    override suspend fun setBrightness(value: Int) {
        withDeviceSessionFast { deviceApi.setBrightness(value) }
    }

    override suspend fun getScreenPlugins(): ScreenPluginsResponse =
        withDeviceSession { deviceApi.getScreenPlugins() }

    override suspend fun uploadScreenPlugin(manifestData: ByteArray, pluginId: String) {
        withDeviceSession { deviceApi.uploadScreenPlugin(manifestData, pluginId) }
    }

    override suspend fun uploadScreenPluginSchema(schemaData: ByteArray, pluginId: String) {
        withDeviceSession { deviceApi.uploadScreenPluginSchema(schemaData, pluginId) }
    }

    /**
     * The expression body returns whatever the API call returns; the same holds for the plugin
     * calls below.
     */
    override suspend fun uploadScreenPluginPreview(previewData: ByteArray, pluginId: String) = withDeviceSession {
        deviceApi.uploadScreenPluginPreview(previewData, pluginId)
    }

    override suspend fun uploadScreenPluginRender(renderData: ByteArray, pluginId: String) = withDeviceSession {
        deviceApi.uploadScreenPluginRender(renderData, pluginId)
    }

    override suspend fun activateScreenPlugin(pluginId: String) = withDeviceSessionFast {
        deviceApi.activateScreenPlugin(pluginId)
    }

    override suspend fun deleteScreenPlugin(pluginId: String) = withDeviceSession {
        deviceApi.deleteScreenPlugin(pluginId)
    }

    override suspend fun getPluginSettings(pluginId: String): Map<String, String> = withDeviceSession {
        deviceApi.getPluginSettings(pluginId)
    }

    override suspend fun savePluginSettings(pluginId: String, settings: Map<String, String>) = withDeviceSessionFast {
        deviceApi.savePluginSettings(pluginId, settings)
    }

    override suspend fun focusPluginScreen(pluginId: String): Boolean = withDeviceSessionFast {
        deviceApi.focusPluginScreen(pluginId)
    }

    override suspend fun sendNowPlaying(title: String, artist: String, album: String) {
        // tryWithDeviceSession returns null when the device is busy, so the update is dropped
        // without entering the catch. The catch handles only errors raised by the connection or
        // the API call.
        try {
            tryWithDeviceSession {
                deviceApi.sendNowPlaying(title, artist, album)
            }
        } catch (e: Exception) {
            // Now-playing updates are best effort; failures are ignored
        }
    }

    override suspend fun sendNowPlayingFull(
        title: String,
        artist: String,
        album: String,
        positionMs: Long,
        durationMs: Long,
        action: String,
        speed: Float,
        hasArtwork: Boolean,
        artworkReady: Boolean,
        forceRedraw: Boolean,
        clientDbg: String
    ) {
        try {
            // delivered is false when tryWithDeviceSession returned null, because the flag was set
            // or the mutex was held.
            val delivered = tryWithDeviceSession {
                deviceApi.sendNowPlayingFull(
                    title, artist, album, positionMs, durationMs, action, speed,
                    hasArtwork, artworkReady, forceRedraw, clientDbg
                )
            } != null
            // Periodic "tick" updates are not logged
            if (delivered && action != "tick") {
                // getDeviceBaseUrl is read after the session has released the mutex. It shows the
                // URL at the time of logging.
                println("[NowPlaying] OK: $title (base=${getDeviceBaseUrl()})")
            }
        } catch (e: Exception) {
            println("[NowPlaying] API hatasi (${e::class.simpleName}): ${e.message}")
        }
    }

    // Failures are logged and rethrown to the caller.
    override suspend fun uploadNowPlayingArt(data: ByteArray, mediaKey: String) = try {
        // The OrThrow variant turns a busy device into IllegalStateException, which is logged and
        // rethrown here like any other failure.
        tryWithDeviceSessionOrThrow { deviceApi.uploadNowPlayingArt(data, mediaKey) }
    } catch (e: Exception) {
        println("[NowPlayingArt] Hata (${e::class.simpleName}): ${e.message}")
        throw e
    }

    // Failures are only logged; the notification is dropped.
    override suspend fun sendNotification(
        appName: String, title: String, text: String, packageName: String,
        durationMs: Long, size: Int, style: Int
    ) =
        try {
            // A busy device also ends here as IllegalStateException. That exception is logged and
            // not rethrown, so the caller gets no sign that the notification was dropped.
            tryWithDeviceSessionOrThrow {
                deviceApi.sendNotification(appName, title, text, packageName, durationMs, size, style)
            }
        } catch (e: Exception) {
            println("[Notif] Hata (${e::class.simpleName}): ${e.message}")
        }

    override suspend fun uploadNotifIcon(data: ByteArray) =
        try {
            // Same pattern as the artwork upload: busy and failed uploads are both logged and
            // rethrown.
            tryWithDeviceSessionOrThrow {
                deviceApi.uploadNotifIcon(data)
            }
        } catch (e: Exception) {
            println("[NotifIcon] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }

    override suspend fun uploadDrawing(data: ByteArray) =
        try {
            // Uses the waiting session, so a busy device makes this call wait rather than fail,
            // and the exclusive-transfer flag is not checked.
            withDeviceSession { deviceApi.uploadDrawing(data) }
        } catch (e: Exception) {
            println("[Drawing] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }

    /**
     * Waits for the mutex like the drawing upload, and logs failures before rethrowing them.
     */
    override suspend fun setMediaSource(type: String) =
        try { withDeviceSession { deviceApi.setMediaSource(type) } }
        catch (e: Exception) { println("[Source] Hata (${e::class.simpleName}): ${e.message}"); throw e }

    /**
     * Waits for the mutex without checking the transfer flag. The catch only logs, then rethrows
     * the original exception to the caller.
     */
    override suspend fun setMediaDisplayMode(mode: Int) {
        try {
            withDeviceSession {
                deviceApi.setMediaDisplayMode(mode)
            }
        } catch (e: Exception) {
            println("[MediaDispMode] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    override suspend fun setMediaScreenStyle(style: Int) {
        try {
            withDeviceSession {
                deviceApi.setMediaScreenStyle(style)
            }
        } catch (e: Exception) {
            println("[MediaScreenStyle] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    override suspend fun setHourglassTheme(theme: Int) {
        try {
            withDeviceSession {
                deviceApi.setHourglassTheme(theme)
            }
        } catch (e: Exception) {
            println("[HourglassTheme] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    override suspend fun setKaraokeMode(enabled: Boolean) {
        try {
            withDeviceSession {
                deviceApi.setKaraokeMode(enabled)
            }
        } catch (e: Exception) {
            println("[Karaoke] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    /**
     * The karaoke line and prayer setters below wait like the setters above, but do not log
     * failures before they reach the caller.
     */
    override suspend fun sendKaraokeLine(line: String, next: String, mediaKey: String) {
        withDeviceSession {
            deviceApi.sendKaraokeLine(line, next, mediaKey)
        }
    }

    override suspend fun setPrayerOnHome(enabled: Boolean) {
        withDeviceSession {
            deviceApi.setPrayerOnHome(enabled)
        }
    }

    override suspend fun setPrayerCity(city: String) {
        withDeviceSession {
            deviceApi.setPrayerCity(city)
        }
    }

    override suspend fun getNowPlayingStatus(): NowPlayingStatusResponse = withDeviceSession {
        deviceApi.getNowPlayingStatus()
    }

    override suspend fun getNowPlayingLog(): List<NowPlayingLogEntry> = withDeviceSession {
        deviceApi.getNowPlayingLog()
    }

    override suspend fun getGifStatus(): GifStatusResponse = withDeviceSession {
        deviceApi.getGifStatus()
    }

    override suspend fun getDeviceLogs(): List<DeviceLogEntry> = withDeviceSession {
        deviceApi.getDeviceLogs()
    }

    override suspend fun clearDeviceLogs() {
        withDeviceSessionFast { deviceApi.clearDeviceLogs() }
    }

    override suspend fun installBuiltinPlugin(
        pluginId: String,
        name: String,
        description: String,
        version: String,
        displayMode: String
    ) {
        // The whole install body runs under one waiting session, so its steps are not interleaved
        // with other device requests.
        withDeviceSession {
            installBuiltinPluginBody(pluginId, name, description, version, displayMode)
        }
    }

    /**
     * Fails at once while an exclusive transfer is active. Otherwise tries to take the device
     * session mutex right away; if it is held, waits briefly and then queues for it.
     */
    private suspend fun <T> withDeviceSessionFast(block: suspend () -> T): T = withContext(ioDispatcher) {
        // The flag is checked once, before waiting. A transfer that starts during the 200 ms
        // delay, or while this call waits for the lock, does not stop it.
        if (exclusiveTransferActive) throw IllegalStateException("ESP32 busy")
        if (!deviceRequestMutex.tryLock()) {
            // Example: a heartbeat holds the mutex, so tryLock fails. The call sleeps 200 ms, then
            // lock() suspends until the mutex is released; there is no timeout.
            delay(200)
            deviceRequestMutex.lock()
        }
        // The try begins after the lock is owned, so finally unlocks only a mutex this call
        // acquired, even on exception or cancellation.
        try {
            ensureConnection()
            block()
        } finally {
            deviceRequestMutex.unlock()
        }
    }

    /**
     * Makes sure the device connection is up and then runs [block], all inside [ioDispatcher]
     * and under [deviceRequestMutex].
     */
    private suspend fun <T> withDeviceSession(block: suspend () -> T): T = withContext(ioDispatcher) {
        // Does not check exclusiveTransferActive, which is why runExclusiveTransfer can wrap this
        // session without refusing itself.
        deviceRequestMutex.withLock {
            ensureConnection()
            block()
        }
    }

    /** Single lock for all outbound ESP32 work: sequential, non-blocking acquire. */
    private suspend fun <T> tryWithDeviceSession(block: suspend () -> T): T? = withContext(ioDispatcher) {
        // Returns null when busy. A block that itself returns null cannot be told apart from a
        // busy device by callers such as sendNowPlayingFull.
        if (exclusiveTransferActive) return@withContext null
        if (!deviceRequestMutex.tryLock()) return@withContext null
        try {
            ensureConnection()
            block()
        } finally {
            deviceRequestMutex.unlock()
        }
    }

    /**
     * Runs [block] with [exclusiveTransferActive] set, so [tryWithDeviceSession] turns down other requests
     * meanwhile. Does not take [deviceRequestMutex].
     */
    private suspend fun <T> runExclusiveTransfer(block: suspend () -> T): T {
        // The flag is cleared in finally, so an upload that fails or is cancelled does not leave
        // later fast and non-waiting calls refused.
        exclusiveTransferActive = true
        try {
            return block()
        } finally {
            exclusiveTransferActive = false
        }
    }

    /**
     * A null result, whether from a busy device or from a block that returned null, becomes
     * IllegalStateException("ESP32 busy"), the same message the fast session uses.
     */
    private suspend fun <T> tryWithDeviceSessionOrThrow(block: suspend () -> T): T =
        tryWithDeviceSession(block) ?: throw IllegalStateException("ESP32 busy")

    /**
     * Every caller here runs it with the mutex held, so requests issued through these wrappers
     * read and write the cached address fields one at a time.
     */
    private suspend fun ensureConnection() {
        // Reading the property once into a local lets the compiler smart-cast it to non-null,
        // which it cannot do for a mutable property.
        val ipSnapshot = manualIp
        if (ipSnapshot != null) {
            // The manual address has already been resolved into a base URL.
            if (resolvedBaseUrl != null) return
            val ip = resolveIfHostname(ipSnapshot)
            val base = "http://$ip"
            resolvedBaseUrl = base
            (deviceApi as? DeviceApiImpl)?.setBaseUrl(base)
            return
        }

        // When a device was already discovered and no manual IP is set, nothing changes, and the
        // base URL set by discoverDevice stays in use.
        if (device == null) {
            val savedIp = tokenRepository.getIp()
            if (!savedIp.isNullOrBlank()) {
                val ip = resolveIfHostname(savedIp)
                // setManualIp makes the saved address the manual one and clears resolvedBaseUrl.
                // Setting resolvedBaseUrl right after means later calls take the first branch and
                // return at once.
                setManualIp(ip)
                val base = "http://$ip"
                resolvedBaseUrl = base
                (deviceApi as? DeviceApiImpl)?.setBaseUrl(base)
            } else {
                // Discovery runs inside the caller's session, so the mutex stays held for as long
                // as discovery takes.
                discoverDevice()
            }
        }
    }

    override suspend fun uploadLangFile(langCode: String) {
        withDeviceSessionFast { deviceApi.uploadLangFile(langCode) }
    }

    override suspend fun sendFriendText(fromName: String, text: String, style: RemoteTextStyle) {
        withDeviceSessionFast { deviceApi.sendFriendText(fromName, text, style) }
    }

    override suspend fun sendFriendLetter(fromName: String, type: String) {
        withDeviceSessionFast { deviceApi.sendFriendLetter(fromName, type) }
    }

    private suspend fun resolveIfHostname(address: String): String {
        if (address.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))) return address
        if (address.contains(':')) return address
        // When resolution fails, the name is used as given, so the request still goes to the
        // hostname.
        return resolveHostnameOrNull(address) ?: address
    }
}
