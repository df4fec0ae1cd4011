package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.InstalledClockFace
import com.solletro.shared.data.remote.ScreenPluginsResponse
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.domain.repository.DeviceRepository

// Forwards clock face, weather, brightness and screen plugin requests to the
// device API inside a device session.
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi,
    private val networkMonitor: NetworkMonitor,
    private val settingsRepository: DeviceSettingsRepository
) : DeviceRepository {

    override suspend fun getInstalledClockFaces(): List<InstalledClockFace> =
        withDeviceSession { deviceApi.getInstalledClockFaces() }

    /**
     * A null previewBytes is handed to deviceApi unchanged.
     */
    override suspend fun installClockFace(id: String, configJson: String, previewBytes: ByteArray?): Boolean =
        withDeviceSession { deviceApi.installClockFace(id, configJson, previewBytes) }

    override suspend fun deleteClockFace(id: String): Boolean =
        withDeviceSession { deviceApi.deleteClockFace(id) }

    /**
     * Activation, like saving weather settings and setting brightness, goes through
     * withDeviceSessionFast; every other call in this class uses withDeviceSession.
     */
    override suspend fun activateClockFace(id: String): Boolean =
        withDeviceSessionFast { deviceApi.activateClockFace(id) }

    /**
     * Any result from deviceApi.setClockFaceTheme is dropped, so callers get Unit and no success
     * flag, unlike install, delete and activate.
     */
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

    /**
     * The manifest and the schema are sent by separate calls, each in its own session block.
     */
    override suspend fun uploadScreenPlugin(manifestData: ByteArray, pluginId: String) {
        withDeviceSession { deviceApi.uploadScreenPlugin(manifestData, pluginId) }
    }

    override suspend fun uploadScreenPluginSchema(schemaData: ByteArray, pluginId: String) {
        withDeviceSession { deviceApi.uploadScreenPluginSchema(schemaData, pluginId) }
    }
}
