/*
 * Declares every operation the app performs on the device as a suspend function, so each call must
 * be made from a coroutine. Only checkConnection takes an address, and every other member takes no
 * host parameter. The members cover alarms and settings, media uploads, firmware and self-update,
 * clock faces, screen plugins, now-playing and karaoke, notifications, logs and friend messages.
 */
package com.solletro.shared.data.model

import com.solletro.shared.data.remote.DeviceLogEntry
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.data.remote.ScreenPluginsResponse
import com.solletro.shared.data.remote.WeatherSettings

/**
 * The device's HTTP API, as DeviceApiImpl implements it.
 */
interface DeviceApi {
    /**
     * Returns only a Boolean, so a caller learns whether the device answered but gets no device
     * data from it.
     */
    suspend fun checkConnection(ip: String): Boolean
    suspend fun getHeartbeatStats(): DeviceStats
    suspend fun getAlarms(): AlarmsResponse
    suspend fun saveAlarm(alarm: Alarm)
    suspend fun setAlarmSystemEnabled(enabled: Boolean)
    suspend fun getSettings(): Map<String, String>
    suspend fun saveSettings(settings: Map<String, String>)
    suspend fun uploadGif(data: ByteArray, speed: Int, loopMode: Int): Boolean
    /**
     * uploadGif reports only a Boolean, while this variant returns a GifUploadHttpResult.
     * waitForGifReady takes its own timeout in milliseconds and yields the same GifStatusResponse
     * type as getGifStatus.
     */
    suspend fun uploadGifFileOnly(gifData: ByteArray, speed: Int, loop: Int): GifUploadHttpResult
    suspend fun waitForGifReady(timeoutMs: Long): GifStatusResponse
    suspend fun uploadImage(data: ByteArray, filename: String)
    suspend fun uploadFirmware(data: ByteArray, filename: String)
    suspend fun getSelfUpdatePrecheck(): SelfUpdatePrecheckResponse
    /**
     * onProgress is nullable, so a caller can pass null to receive no reports. In each report,
     * phase and detail are always present, while progress may be null. sha256Hex in this package
     * builds a lower-case hex SHA-256 of a byte array.
     */
    suspend fun uploadSelfMigrationFirmware(data: ByteArray, filename: String, sha256: String, onProgress: ((phase: Int, progress: Int?, detail: String) -> Unit)?)
    suspend fun uploadImageRaw565(data: ByteArray)
    suspend fun cancelSelfUpdate()
    /**
     * recoverSelfUpdate and getSelfUpdateStatus both return a SelfUpdateStatusResponse, while
     * cancelSelfUpdate returns nothing.
     */
    suspend fun recoverSelfUpdate(): SelfUpdateStatusResponse
    suspend fun getSelfUpdateStatus(): SelfUpdateStatusResponse
    /**
     * mediaKey is nullable here but required in sendKaraokeLine.
     */
    suspend fun uploadNowPlayingArt(data: ByteArray, mediaKey: String?)
    suspend fun uploadNotifIcon(data: ByteArray)
    suspend fun uploadDrawing(data: ByteArray)
    suspend fun initiatePairing()
    suspend fun getPairingCode(): PairingResponse
    suspend fun getDeviceStats(): DeviceStats
    suspend fun sendRemoteControlCommand(action: String, mode: String)
    suspend fun uploadLangFile(langCode: String)
    suspend fun getScreenshot(): ByteArray
    suspend fun resetColors(clockFaceId: Int)
    suspend fun uploadSlide(data: ByteArray, index: Int, variant: String)
    /**
     * The slide count is sent separately from the slides themselves; uploadSlide sends each slide
     * with its own index and variant string.
     */
    suspend fun saveSlideshowConfig(interval: Int, transition: Int, count: Int, shuffle: Boolean, scaleUp: Boolean,)
    suspend fun deleteMedia()
    suspend fun factoryReset()
    suspend fun saveDeviceSettings(settings: DeviceSettings)
    suspend fun setBrightness(value: Int)
    suspend fun getWeatherSettings(): WeatherSettings
    suspend fun saveWeatherSettings(settings: WeatherSettings)
    suspend fun uploadCustomClock(jsonConfig: String)
    suspend fun getDeviceInfo(): DeviceInfoResponse
    /**
     * This setter and setJpegSwapBytes return a Boolean, unlike most setters in this interface,
     * which return nothing.
     */
    suspend fun setRaw565SwapBytes(enabled: Boolean): Boolean
    suspend fun setJpegSwapBytes(enabled: Boolean): Boolean
    suspend fun getInstalledClockFaces(): List<InstalledClockFace>
    /**
     * previewBytes may be null, so a face can be installed without a preview image.
     */
    suspend fun installClockFace(id: String, configJson: String, previewBytes: ByteArray?): Boolean
    suspend fun deleteClockFace(id: String): Boolean
    suspend fun focusPluginScreen(pluginId: String): Boolean
    suspend fun activateClockFace(id: String): Boolean
    suspend fun setClockFaceTheme(id: String, bg: String, color: String)
    suspend fun getScreenPlugins(): ScreenPluginsResponse
    /**
     * Each of the four plugin uploads takes raw bytes plus the plugin id, and none of them returns
     * a result.
     */
    suspend fun uploadScreenPlugin(manifestData: ByteArray, pluginId: String)
    suspend fun uploadScreenPluginSchema(schemaData: ByteArray, pluginId: String)
    suspend fun uploadScreenPluginPreview(previewData: ByteArray, pluginId: String)
    suspend fun uploadScreenPluginRender(renderData: ByteArray, pluginId: String)
    suspend fun activateScreenPlugin(pluginId: String)
    suspend fun deleteScreenPlugin(pluginId: String)
    suspend fun getPluginSettings(pluginId: String): Map<String, String>
    suspend fun savePluginSettings(pluginId: String, settings: Map<String, String>)
    suspend fun sendNowPlaying(title: String, artist: String, album: String)
    /**
     * The parameters from speed onward have defaults, and an overriding function cannot redeclare
     * them. Every call therefore gets the same values: speed 1.0, all three flags false and
     * clientDbg an empty string.
     */
    suspend fun sendNowPlayingFull(title: String, artist: String, album: String, positionMs: Long, durationMs: Long, action: String, speed: Float = 1.0f, hasArtwork: Boolean = false, artworkReady: Boolean = false, forceRedraw: Boolean = false, clientDbg: String = "")
    suspend fun sendNotification(appName: String, title: String, text: String, packageName: String, durationMs: Long, size: Int, style: Int)
    suspend fun setMediaSource(type: String)
    suspend fun setMediaDisplayMode(mode: Int)
    suspend fun setMediaScreenStyle(style: Int)
    suspend fun setHourglassTheme(theme: Int)
    suspend fun setKaraokeMode(enabled: Boolean)
    suspend fun setPrayerOnHome(enabled: Boolean)
    suspend fun setPrayerCity(city: String)
    suspend fun sendKaraokeLine(line: String, next: String, mediaKey: String)
    suspend fun getNowPlayingStatus(): NowPlayingStatusResponse
    suspend fun getNowPlayingLog(): List<NowPlayingLogEntry>
    suspend fun getGifStatus(): GifStatusResponse
    suspend fun getDeviceLogs(): List<DeviceLogEntry>
    suspend fun clearDeviceLogs()
    /**
     * style is a RemoteTextStyle, while sendFriendLetter identifies its letter only by a type
     * string.
     */
    suspend fun sendFriendText(fromName: String, text: String, style: RemoteTextStyle)
    suspend fun sendFriendLetter(fromName: String, type: String)
}
