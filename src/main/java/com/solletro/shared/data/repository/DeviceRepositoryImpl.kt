package com.solletro.shared.data.repository

import com.solletro.shared.data.model.Alarm
import com.solletro.shared.data.model.AlarmsResponse
import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.DeviceApiImpl
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.domain.repository.DeviceDiscovery
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.util.ioDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class DeviceRepositoryImpl(
    private val deviceDiscovery: DeviceDiscovery,
    internal val deviceApi: DeviceApi,
    private val tokenRepository: TokenRepository
) : DeviceRepository {

    private var device: Device? = null
    private var resolvedBaseUrl: String? = null
    private var manualIp: String? = null

    /**
     * Volatile so tryHeartbeat sees the latest value without holding the mutex.
     */
    @Volatile
    private var exclusiveTransferActive: Boolean = false

    private val deviceRequestMutex = Mutex()

    override suspend fun discoverDevice() {
        // Suspends until discovery emits, then keeps only the first device found.
        device = deviceDiscovery.startDiscovery().first()
        // Only a DeviceApiImpl takes a base URL; other DeviceApi implementations are left
        // unchanged.
        device?.let {
            (deviceApi as? DeviceApiImpl)?.setBaseUrl(
                "http://${it.ipAddress}:${it.port}"
            )
        }
    }

    /**
     * Used when deviceApi is not a DeviceApiImpl or has no base URL yet.
     */
    override fun getDeviceBaseUrl(): String =
        (deviceApi as? DeviceApiImpl)?.getBaseUrl() ?: "http://pucks.local"

    /**
     * The URL has no port, so HTTP's default port 80 is used.
     */
    override fun setManualIp(ip: String) {
        manualIp = ip
        resolvedBaseUrl = null
        (deviceApi as? DeviceApiImpl)?.setBaseUrl("http://$ip")
    }

    override suspend fun checkConnection(ip: String): Boolean =
        deviceApi.checkConnection(ip)

    // Skips the heartbeat instead of waiting while a transfer or another request holds the device.
    override suspend fun tryHeartbeat(): DeviceStats? = withContext(ioDispatcher) {
        // The flag is checked first so a heartbeat during a transfer returns null without touching
        // the mutex.
        if (exclusiveTransferActive) return@withContext null
        if (!deviceRequestMutex.tryLock()) return@withContext null
        // Unlocking in finally releases the mutex even when ensureConnection or the stats call
        // throws; otherwise later heartbeats would always be skipped.
        try {
            ensureConnection()
            deviceApi.getHeartbeatStats()
        } finally {
            deviceRequestMutex.unlock()
        }
    }

    override suspend fun getAlarms(): AlarmsResponse = withDeviceSession {
        deviceApi.getAlarms()
    }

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
    override suspend fun uploadGif(data: ByteArray, filename: String, speed: Int, loopMode: Int) {
        runExclusiveTransfer {
            withDeviceSession {
                uploadGifRequest(data, speed, loopMode)
            }
        }
    }
}
