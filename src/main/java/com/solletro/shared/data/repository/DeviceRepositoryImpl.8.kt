package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.GifStatusResponse
import com.solletro.shared.data.model.NowPlayingLogEntry
import com.solletro.shared.data.model.NowPlayingStatusResponse
import com.solletro.shared.data.remote.DeviceLogEntry
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.util.ioDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Repository that forwards device requests to the device API,
 * serialised through a shared mutex.
 */
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi,
    private val deviceRequestMutex: Mutex
) : DeviceRepository {

    /**
     * Volatile because it is read on ioDispatcher threads without holding the mutex.
     */
    @Volatile
    private var exclusiveTransferActive = false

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
        // Uses the fast path, so this call fails immediately during an exclusive transfer rather
        // than waiting.
        withDeviceSessionFast { deviceApi.clearDeviceLogs() }
    }

    override suspend fun installBuiltinPlugin(
        pluginId: String,
        name: String,
        description: String,
        version: String,
        displayMode: String
    ) {
        withDeviceSession {
            deviceApi.install(pluginId, name, description, version, displayMode)
        }
    }

    /**
     * Fails at once while an exclusive transfer is active. Otherwise tries to take the device
     * session mutex right away; if it is held, waits briefly and then queues for it.
     */
    private suspend fun <T> withDeviceSessionFast(block: suspend () -> T): T = withContext(ioDispatcher) {
        // Checked before touching the mutex, so a busy device fails the call with
        // IllegalStateException instead of queuing it.
        if (exclusiveTransferActive) throw IllegalStateException("ESP32 busy")
        // Locking happens before the try so that finally only unlocks a mutex this call holds.
        // Cancellation during delay or lock leaves nothing to release.
        if (!deviceRequestMutex.tryLock()) {
            delay(200)
            deviceRequestMutex.lock()
        }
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
        // Unlike the fast path, this ignores exclusiveTransferActive and suspends until the mutex
        // is free.
        deviceRequestMutex.withLock {
            ensureConnection()
            block()
        }
    }
}
