package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.util.resolveHostnameOrNull
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceViewModel(
    private val tokenRepository: TokenRepository
) : ViewModel() {

    private val deviceRepository = DeviceRepository(tokenRepository)
    private val _uiState = MutableStateFlow(DeviceScreenState())
    private val _deviceIp = MutableStateFlow<String?>(null)

    /**
     * Heartbeat configuration
     */
    private companion object {
        const val HEARTBEAT_INTERVAL_MS = 15_000L              // 15 seconds between heartbeat checks
        const val MAX_CONSECUTIVE_HEARTBEAT_FAILURES = 2       // 2 failures triggers hostname re-resolve
    }

    /**
     * Job for heartbeat polling.
     */
    private var heartbeatJob: Job? = null

    /**
     * Counter for consecutive heartbeat failures.
     * Used to distinguish transient errors from actual disconnections.
     */
    private var consecutiveHeartbeatFailures = 0

    /**
     * Start heartbeat polling.
     * Pings device every 15 seconds to check if it's still online.
     * On failure after 2 consecutive tries, re-resolves the device hostname.
     */
    fun startHeartbeat() {
        // Cancelling first keeps repeated calls from running two polling loops at once.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            while (true) {
                // The first check runs immediately; the delay only spaces out later checks.
                performHeartbeatCheck()
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /**
     * Merge heartbeat stats over the most recent full DeviceStats, keeping the previous
     * values for fields the heartbeat leaves empty.
     */
    private fun mergeHeartbeatStats(previous: DeviceStats?, heartbeat: DeviceStats): DeviceStats {
        // A null, blank or non-positive heartbeat value counts as "not reported" and keeps the
        // previous value. wifi_rssi, weather_display_mode and gif_playing are always taken from
        // the heartbeat, even when null.
        val base = previous ?: DeviceStats()
        return base.copy(
            deviceId = heartbeat.deviceId?.takeIf { it.isNotBlank() } ?: base.deviceId,
            free_heap = heartbeat.free_heap?.takeIf { it > 0 } ?: base.free_heap,
            heap_size = heartbeat.heap_size?.takeIf { it > 0 } ?: base.heap_size,
            min_free_heap = heartbeat.min_free_heap?.takeIf { it > 0 } ?: base.min_free_heap,
            max_alloc_heap = heartbeat.max_alloc_heap?.takeIf { it > 0 } ?: base.max_alloc_heap,
            uptime_seconds = heartbeat.uptime_seconds?.takeIf { it > 0 } ?: base.uptime_seconds,
            uptime_minutes = heartbeat.uptime_minutes?.takeIf { it > 0 } ?: base.uptime_minutes,
            wifi_rssi = heartbeat.wifi_rssi,
            ip = heartbeat.ip?.takeIf { it.isNotBlank() } ?: base.ip,
            ssid = heartbeat.ssid?.takeIf { it.isNotBlank() } ?: base.ssid,
            current_mode = heartbeat.current_mode?.takeIf { it.isNotBlank() } ?: base.current_mode,
            current_plugin_id = heartbeat.current_plugin_id?.takeIf { it.isNotBlank() } ?: base.current_plugin_id,
            weather_display_mode = heartbeat.weather_display_mode,
            gif_playing = heartbeat.gif_playing,
            pomodoro_state = heartbeat.pomodoro_state?.takeIf { it.isNotBlank() } ?: base.pomodoro_state
        )
    }

    /**
     * Perform actual heartbeat check with failure tolerance.
     * - On success: updates memory stats, stored tokens, and connection state.
     * - On failure: increments counter; on the 2nd failure checks the connection and
     *   re-resolves the device hostname.
     */
    private suspend fun performHeartbeatCheck() {
        // Without a known device IP the check is skipped entirely, so the failure counter never
        // grows and isConnected is left as it was.
        if (_deviceIp.value == null) return

        var heartbeatFailed = false
        val stats = try {
            deviceRepository.tryHeartbeat()
        } catch (_: Exception) {
            heartbeatFailed = true
            null
        }

        // An empty answer without an error is neither a success nor a failure
        if (stats == null && !heartbeatFailed) return

        // Any non-null answer counts as success, even if most fields are empty; the merge keeps
        // older values for those.
        if (stats != null) {
            // Heartbeat succeeded - reset failure counter
            consecutiveHeartbeatFailures = 0

            // Store the current token under the device id and its stable IP.
            val token = _deviceIp.value?.let { tokenRepository.getTokenForDevice(it) }
                ?: tokenRepository.getToken()
            val deviceId = normalizedDeviceId(stats.deviceId)
            token?.let { token ->
                deviceId?.let { deviceId ->
                    tokenRepository.saveTokenForDevice(deviceId, token)
                }
                // The shared hostname is never stored as a token key; only a real address, which
                // stays tied to this one device, gets a copy of the token.
                stats.ip?.takeIf { it.isNotBlank() && it != "pucks.local" }?.let { stableIp ->
                    tokenRepository.saveTokenForDevice(stableIp, token)
                }
            }

            // Merging with the current state inside update avoids losing a concurrent change to
            // other fields.
            _uiState.update { state ->
                state.copy(
                    deviceStats = mergeHeartbeatStats(state.deviceStats, stats),
                    isConnected = true,
                    rssi = stats.wifi_rssi
                )
            }
        } else {
            consecutiveHeartbeatFailures++
            if (consecutiveHeartbeatFailures >= MAX_CONSECUTIVE_HEARTBEAT_FAILURES) {
                // With a 15 s interval, failures at t=0 and t=15 s reach this branch on the second
                // check. The counter is not reset when the connection is unavailable, so every
                // later failure repeats this check.
                val isConnectionAvailable = deviceRepository.checkConnection("pucks.local")

                if (!isConnectionAvailable) {
                    _uiState.update { state ->
                        state.copy(isConnected = false)
                    }
                } else {
                    // Re-resolve the hostname, falling back to the hostname itself
                    val newIp = resolveHostnameOrNull("pucks.local") ?: "pucks.local"
                    deviceRepository.setManualIp(newIp)
                    _deviceIp.value = newIp
                    if (newIp != "pucks.local") {
                        tokenRepository.saveIp(newIp)
                    }
                    // After a re-resolve, two more consecutive failures are needed before the next
                    // one.
                    consecutiveHeartbeatFailures = 0
                    _uiState.update { state ->
                        state.copy(isConnected = true)
                    }
                }
            }
        }
    }

    /**
     * Reconnect to the device by running a heartbeat check right away.
     */
    fun reconnectDevice() {
        consecutiveHeartbeatFailures = 0
        // The state stays disconnected until a heartbeat succeeds. If no IP is set, the check
        // returns early and the state stays disconnected.
        _uiState.update { it.copy(isConnected = false) }
        viewModelScope.launch {
            performHeartbeatCheck()
        }
    }

    /**
     * Stop heartbeat polling.
     */
    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    override fun onCleared() {
        super.onCleared()
        stopHeartbeat()
    }

    /**
     * Save settings via REST POST.
     */
    fun saveDeviceSettings(settings: DeviceSettings) {
        val ip = ensureIp()
        if (ip == null) {
            _uiState.update { it.copy(settingsError = "IP address not set") }
            return
        }
        viewModelScope.launch {
            try {
                deviceRepository.saveDeviceSettings(settings)
            } catch (e: Exception) {
                _uiState.update { state ->
                    state.copy(settingsError = e.message ?: "Could not save settings")
                }
            }
        }
    }

}
