package com.solletro.shared.domain.repository

import com.solletro.shared.data.model.Alarm
import com.solletro.shared.data.model.AlarmsResponse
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
import kotlinx.serialization.json.JsonObject

/**
 * Calls that take no address act on the device found by discoverDevice or set by setManualIp.
 * getDeviceBaseUrl is nullable, so callers must handle the case where no device is known yet.
 */
interface DeviceRepository {

    /**
     * Discover the device on the network
     */
    suspend fun discoverDevice()

    /**
     * Set device IP manually
     */
    fun setManualIp(ip: String?)

    /** The device found by the last discoverDevice, if any. */
    fun getDiscoveredDevices(): List<Device>

    /**
     * Get current device base URL
     */
    fun getDeviceBaseUrl(): String?

    /**
     * Upload a drawing to the device
     */
    suspend fun uploadDrawing(data: ByteArray)

    /**
     * Upload a GIF to the device
     */
    suspend fun uploadGif(data: ByteArray, filename: String, speed: Int, loopMode: Int)

    /**
     * Upload a GIF file to the device without changing the active media source.
     */
    suspend fun uploadGifFileOnly(data: ByteArray, filename: String, speed: Int, loopMode: Int)

    /**
     * Delete the currently uploaded media from the device
     */
    suspend fun deleteMedia()

    /** Set the media screen style */
    suspend fun setMediaScreenStyle(style: Int)

    /** Set the active media source */
    suspend fun setMediaSource(type: String)

    /**
     * Set the media display mode
     */
    suspend fun setMediaDisplayMode(mode: Int)

    /**
     * Get GIF status from device
     */
    suspend fun getGifStatus(): GifStatusResponse

    /**
     * Check if device is reachable at given IP
     */
    suspend fun checkConnection(ip: String): Boolean

    /** Check whether the device answers and return its stats */
    suspend fun tryHeartbeat(): DeviceStats?

    // === Companion API ===

    /** Upload a slideshow image to a slot */
    suspend fun uploadSlide(data: ByteArray, index: Int, variant: String = "base")

    /** Upload a raw RGB565 image */
    suspend fun uploadImageRaw565(data: ByteArray)

    /** Upload an image file */
    suspend fun uploadImage(data: ByteArray, filename: String)

    /** Send slideshow playback config */
    suspend fun saveSlideshowConfig(interval: Int, transition: Int, count: Int, shuffle: Boolean, scaleUp: Boolean = false)

    /** Activate a clock face by id */
    suspend fun activateClockFace(id: String): Boolean

    /** Upload a custom clock config JSON */
    suspend fun uploadCustomClock(json: String)

    /** Install a clock face from JSON config + preview bytes */
    suspend fun installClockFace(id: String, configJson: String, previewBytes: ByteArray?): Boolean

    /** Get installed clock faces */
    suspend fun getInstalledClockFaces(): List<InstalledClockFace>

    /** Delete an installed clock face */
    suspend fun deleteClockFace(id: String): Boolean

    /** Activate a screen plugin by id */
    suspend fun activateScreenPlugin(pluginId: String)

    /**
     * Unlike activateScreenPlugin, this reports its outcome as a Boolean, so callers can react
     * when the screen is not focused.
     */
    suspend fun focusPluginScreen(pluginId: String): Boolean

    /** Reset clock face colors to defaults */
    suspend fun resetColors(clockFaceId: Int)

    /** Get device settings as a key-value map */
    suspend fun getSettings(): Map<String, String>

    /** Save device settings as a key-value map */
    suspend fun saveSettings(settings: Map<String, String>)

    /** Get device stats */
    suspend fun getDeviceStats(): DeviceStats

    /** Device side of the market check: {"connected": WiFi link up}, or null when it does not answer */
    suspend fun testMarketConnection(): JsonObject?

    /** Get the device log entries */
    suspend fun getDeviceLogs(): List<DeviceLogEntry>

    /** Clear the device log */
    suspend fun clearDeviceLogs()

    /** Send weather settings to device */
    suspend fun saveWeatherSettings(settings: WeatherSettings)

    /** Read current weather config from device */
    suspend fun getWeatherSettings(): WeatherSettings

    /**
     * Registers a plugin from its id and metadata alone, with no manifest bytes, unlike
     * uploadScreenPlugin. When omitted, version is 1.0.0 and displayMode is content_only.
     */
    suspend fun installBuiltinPlugin(
        pluginId: String,
        name: String,
        description: String,
        version: String = "1.0.0",
        displayMode: String = "content_only"
    )

    /**
     * The payload comes first and pluginId second, the reverse of the other plugin calls that take
     * an id. Keep this order in mind when passing arguments by position.
     */
    suspend fun uploadScreenPlugin(manifestData: ByteArray, pluginId: String)

    /** Get the screen plugins from the device */
    suspend fun getScreenPlugins(): ScreenPluginsResponse

    suspend fun deleteScreenPlugin(pluginId: String)

    /**
     * Plugin settings are flat string-to-string maps, so numbers and flags must be encoded as
     * strings by the caller and parsed back after getPluginSettings.
     */
    suspend fun savePluginSettings(pluginId: String, settings: Map<String, String>)

    suspend fun getPluginSettings(pluginId: String): Map<String, String>

    /**
     * Preview, render and schema are separate uploads, each keyed by pluginId and taking raw bytes
     * with no filename. The call chosen is the only thing that tells them apart.
     */
    suspend fun uploadScreenPluginPreview(previewData: ByteArray, pluginId: String)

    suspend fun uploadScreenPluginRender(renderData: ByteArray, pluginId: String)

    suspend fun uploadScreenPluginSchema(schemaData: ByteArray, pluginId: String)

    /** Download a device screenshot */
    suspend fun getScreenshot(): ByteArray

    // === Karaoke ===

    /**
     * Send a karaoke line to the device.
     */
    suspend fun sendKaraokeLine(line: String, next: String, mediaKey: String = "")

    /**
     * Toggle karaoke mode on the device.
     */
    suspend fun setKaraokeMode(enabled: Boolean)

    // === Self-Update Migration ===

    /**
     * Upload firmware BIN for self-migration upgrade.
     * @param data The firmware binary data
     * @param filename Firmware file name
     * @param sha256 SHA-256 hex string for integrity verification
     * @param onProgress Callback for upload progress
     */
    suspend fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: (Int, Int?, String) -> Unit
    )

    /** Get the current status of the self-migration update workflow */
    suspend fun getSelfUpdateStatus(): SelfUpdateStatusResponse

    /** Get precheck information - whether upgrade is available and why not */
    suspend fun getSelfUpdatePrecheck(): SelfUpdatePrecheckResponse

    /** Cancel the current update */
    suspend fun cancelSelfUpdate()

    /** Attempt to recover from failed update */
    suspend fun recoverSelfUpdate(): SelfUpdateStatusResponse

    // === OTA Firmware Update ===

    /** Fetch device info */
    suspend fun getDeviceInfo(): DeviceInfoResponse

    /** Upload firmware BIN to the device for OTA update */
    suspend fun uploadFirmware(data: ByteArray, filename: String)

    // === Settings ===

    /** Save device settings */
    suspend fun saveDeviceSettings(settings: DeviceSettings)

    /**
     * Raw RGB565 and JPEG byte order are switched independently. Each call returns whether the
     * change was applied, so a false result should not update local state.
     */
    suspend fun setRaw565SwapBytes(enabled: Boolean): Boolean
    suspend fun setJpegSwapBytes(enabled: Boolean): Boolean

    suspend fun setPrayerCity(city: String)

    /** Enable/disable prayer notifications on home screen */
    suspend fun setPrayerOnHome(enabled: Boolean)

    /** Set clock face color theme */
    suspend fun setClockFaceTheme(id: String, bg: String, color: String)

    /** Upload a language file to the device */
    suspend fun uploadLangFile(langCode: String)

    /** Set the hourglass theme */
    suspend fun setHourglassTheme(theme: Int)

    // === Notifications ===

    /** Send a notification to display on the device */
    suspend fun sendNotification(
        appName: String,
        title: String,
        text: String,
        packageName: String,
        durationMs: Long,
        size: Int = 1,
        style: Int = 0
    )

    /**
     * Takes only the image bytes, so this signature does not tie the icon to any particular
     * sendNotification call.
     */
    suspend fun uploadNotifIcon(data: ByteArray)

    suspend fun sendFriendText(fromName: String, text: String, style: RemoteTextStyle)
    suspend fun sendFriendLetter(fromName: String, type: String)

    /**
     * Only action is required. mode defaults to null for commands that do not need one.
     */
    suspend fun sendRemoteControlCommand(action: String, mode: String? = null)

    // === Now Playing ===

    /**
     * Send base track metadata.
     */
    suspend fun sendNowPlaying(title: String, artist: String, album: String)

    /**
     * This is nullable, unlike the other status getters, so callers must handle the case where no
     * status is returned.
     */
    suspend fun getNowPlayingStatus(): NowPlayingStatusResponse?

    suspend fun getNowPlayingLog(): List<NowPlayingLogEntry>

    /**
     * Send a full playback state update.
     */
    suspend fun sendNowPlayingFull(
        title: String,
        artist: String,
        album: String,
        positionMs: Long,
        durationMs: Long,
        action: String,
        speed: Float = 1.0f,
        hasArtwork: Boolean = false,
        artworkReady: Boolean = false,
        forceRedraw: Boolean = false,
        clientDbg: String = "",
    )

    /**
     * Upload album art for the now playing screen.
     */
    suspend fun uploadNowPlayingArt(
        data: ByteArray,
        mediaKey: String = "",
    )

    // === Alarms ===

    /** Get all alarms, world time configs, and notification settings */
    suspend fun getAlarms(): AlarmsResponse

    /** Save an alarm to the device */
    suspend fun saveAlarm(alarm: Alarm)

    /** Enable/disable the alarm system */
    suspend fun setAlarmSystemEnabled(enabled: Boolean)

    /** Set the device's display brightness */
    suspend fun setBrightness(value: Int)

    // === Factory Reset ===

    /** Reset the device to factory defaults */
    suspend fun factoryReset()
}
