package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.DeviceApiImpl
import com.solletro.shared.data.model.RemoteTextStyle
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.util.ioDispatcher
import com.solletro.shared.util.resolveHostnameOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi,
    private val tokenRepository: TokenRepository,
    private val deviceRequestMutex: Mutex,
) : DeviceRepository {

    private var device: Device? = null
    private var manualIp: String? = null
    private var resolvedBaseUrl: String? = null

    @Volatile
    private var exclusiveTransferActive: Boolean = false

    /** Single lock for all outbound ESP32 work: sequential, non-blocking acquire. */
    private suspend fun <T> tryWithDeviceSession(block: suspend () -> T): T? = withContext(ioDispatcher) {
        // Checked before tryLock, so callers are turned away during an exclusive transfer without
        // touching the mutex.
        if (exclusiveTransferActive) return@withContext null
        // tryLock never suspends, so a second caller gets null at once instead of waiting for the
        // first.
        if (!deviceRequestMutex.tryLock()) return@withContext null
        try {
            // Connection setup runs while the lock is held, so only one caller at a time resolves
            // and sets the base URL.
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
        exclusiveTransferActive = true
        try {
            return block()
        } finally {
            exclusiveTransferActive = false
        }
    }

    /**
     * A block that itself returns null also ends up throwing, since its null cannot be told apart
     * from busy.
     */
    private suspend fun <T> tryWithDeviceSessionOrThrow(block: suspend () -> T): T =
        tryWithDeviceSession(block) ?: throw IllegalStateException("ESP32 busy")

    private suspend fun ensureConnection() {
        // Read once, so the null check and the resolve use the same value.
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

        // A saved address from tokenRepository is tried before falling back to discovery.
        if (device == null) {
            val savedIp = tokenRepository.getIp()
            if (!savedIp.isNullOrBlank()) {
                val ip = resolveIfHostname(savedIp)
                setManualIp(ip)
                val base = "http://$ip"
                resolvedBaseUrl = base
                (deviceApi as? DeviceApiImpl)?.setBaseUrl(base)
            } else {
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
        // Any colon, as in "host:80" or an IPv6 literal, also skips the lookup.
        if (address.contains(':')) return address
        // If the lookup returns null, the name itself is used as the address.
        return resolveHostnameOrNull(address) ?: address
    }
}
