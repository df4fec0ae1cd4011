/*
 * Drives a device-control screen and keeps one DeviceScreenState flow up to date. Nearly every
 * action first checks or lazily loads the target address and points the shared DeviceRepository at
 * it. It then launches a coroutine in viewModelScope that calls a use case or the repository and
 * writes the result, or the exception message, into that state. Pairing, reconnect and
 * auto-connect all end the same way: the token is stored under the address and the stable device
 * id, made current, and the heartbeat loop starts. The heartbeat polls every 15 seconds, merges
 * partial stats over the last full ones, and re-resolves the mDNS hostname after repeated
 * failures. Settings edits show at once and are saved after a 300 ms debounce with rollback,
 * firmware uploads pause the heartbeat, and factory reset cancels running jobs before wiping
 * tokens and state.
 */
package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.data.model.Alarm
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.data.model.SelfUpdateStatusResponse
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.data.remote.ScreenPlugin
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.domain.repository.DeviceDiscovery
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.domain.usecase.GetDeviceDataUseCase
import com.solletro.shared.domain.usecase.GetDeviceStatsUseCase
import com.solletro.shared.domain.usecase.GetSettingsUseCase
import com.solletro.shared.domain.usecase.PairingUseCase
import com.solletro.shared.domain.usecase.RemoteControlUseCase
import com.solletro.shared.domain.usecase.ResetColorsUseCase
import com.solletro.shared.domain.usecase.SaveSettingsUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.util.resolveHostnameOrNull
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext



/**
 * View model for the device screen.
 * Manages screen state and provides functions for device operations.
 */

class DeviceViewModel(
    private val getDeviceDataUseCase: GetDeviceDataUseCase,
    private val pairingUseCase: PairingUseCase,
    private val deviceDiscovery: DeviceDiscovery,
    private val getSettingsUseCase: GetSettingsUseCase,
    private val saveSettingsUseCase: SaveSettingsUseCase,
    private val getDeviceStatsUseCase: GetDeviceStatsUseCase,
    private val remoteControlUseCase: RemoteControlUseCase,
    private val tokenRepository: TokenRepository,
    private val resetColorsUseCase: ResetColorsUseCase,
    val deviceRepository: DeviceRepository
) : ViewModel() {
    /**
     * Counts heartbeat failures in a row; reset to 0 by any successful heartbeat, by a hostname
     * re-resolve, and by reconnectDevice.
     */
    private var consecutiveHeartbeatFailures = 0
    /**
     * The single running heartbeat loop; startHeartbeat cancels the old one before storing a new
     * one, so at most one loop is referenced here.
     */
    private var heartbeatJob: Job? = null
    /**
     * The pending debounced settings save from saveSettings; a newer edit cancels it so only the
     * last edit in a burst reaches the device.
     */
    private var saveJob: Job? = null

    /**
     * Internal rather than private, so code elsewhere in this module can write screen state
     * directly.
     */
    internal val _uiState = MutableStateFlow(DeviceScreenState())
    val uiState: StateFlow<DeviceScreenState> = _uiState.asStateFlow()

    /**
     * Mirror of the token store's saved keys (addresses and stable device ids), refreshed by
     * loadSavedDeviceIds after each change.
     */
    private val _savedDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    val savedDeviceIds: StateFlow<Set<String>> = _savedDeviceIds.asStateFlow()

    /**
     * Current target; may hold a plain address or one of the mDNS hostnames. Null means no device
     * chosen, and most actions then stop early.
     */
    private val _deviceIp = MutableStateFlow<String?>(null)

    /**
     * Mirror of the token currently in use, set on activation and cleared with all tokens.
     */
    private val _authToken = MutableStateFlow<String?>(null)

    init {
        // Publishes the stored device list as soon as the model is built, before any discovery or
        // connect call.
        loadSavedDeviceIds()
    }

    /**
     * Fills the address from the token store only on first use, then reuses the in-memory value
     * even if the store changes later.
     */
    private fun ensureIp(): String? {
        if (_deviceIp.value == null) {
            _deviceIp.value = tokenRepository.getIp()
        }
        val ip = _deviceIp.value
        // Sync IP to shared repository
        ip?.let { deviceRepository.setManualIp(it) }
        return ip
    }

    // Stops local work against a device that is wiping itself and lets the running jobs end.
    private suspend fun waitForFactoryResetTermination() {
        // Discovery is stopped first, then each job is cancelled and joined; a save already
        // running under NonCancellable finishes before the join returns.
        stopDiscovery()
        heartbeatJob?.cancelAndJoin()
        heartbeatJob = null
        saveJob?.cancelAndJoin()
        saveJob = null
    }

    // Forgets the current token and every per-device token.
    private fun clearAllTokens() {
        tokenRepository.clearToken()
        // Reads the saved keys once and removes each one, covering both address keys and device-id
        // keys.
        tokenRepository.getSavedDeviceIds().forEach(tokenRepository::removeDevice)
        _authToken.value = null
        // Refreshes the exposed list so the UI reflects the cleared store.
        loadSavedDeviceIds()
    }

    private fun loadSavedDeviceIds() {
        _savedDeviceIds.value = tokenRepository.getSavedDeviceIds()
    }

    private fun isNetworkTarget(target: String): Boolean {
        return target == MDNS_HOST || 
               target.contains(".") || 
               target.contains(":") || 
               target.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))
    }

    private fun normalizedDeviceId(deviceId: String?): String? {
        // Example: " abc " becomes "abc"; null, "" and "   " all become null, so blank ids are
        // never used as token keys.
        return deviceId?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun saveTokenAliases(ip: String, deviceId: String?, token: String) {
        // The two mDNS hostnames are never used as token keys; only concrete addresses and device
        // ids are.
        if (ip != MDNS_HOST && ip != LEGACY_MDNS_HOST) {
            tokenRepository.saveTokenForDevice(ip, token)
        }
        normalizedDeviceId(deviceId)?.let { stableId ->
            tokenRepository.saveTokenForDevice(stableId, token)
        }
        loadSavedDeviceIds()
    }

    /**
     * Makes a token the current one and marks the screen authenticated; callers run
     * saveTokenAliases first and startHeartbeat after.
     */
    private fun activateDevice(ip: String, token: String) {
        tokenRepository.saveToken(token)
        // A hostname is not persisted as the saved address, but it still becomes the in-memory
        // target and repository host below.
        if (ip != MDNS_HOST && ip != LEGACY_MDNS_HOST) {
            tokenRepository.saveIp(ip)
        }
        _deviceIp.value = ip
        _authToken.value = token
        deviceRepository.setManualIp(ip)
        _uiState.update {
            it.copy(
                isAuthenticated = true,
                isLoading = false,
                pairingToken = token,
                pairingError = null
            )
        }
    }

    fun startDiscovery() {
        // The list is cleared on each start; the last saved address is passed to discovery as a
        // hint.
        _uiState.update { it.copy(discoveredDevices = emptyList()) }
        deviceDiscovery.startDiscovery(tokenRepository.getIp())
            .onEach { device ->
                _uiState.update { state ->
                    val newList = state.discoveredDevices.toMutableList()
                    // Deduplicates by address only: a device that reappears with the same address
                    // is ignored, while one with a new address is added as a separate entry.
                    if (newList.none { it.ipAddress == device.ipAddress }) {
                        newList.add(device)
                    }
                    state.copy(discoveredDevices = newList)
                }
            }
            .launchIn(viewModelScope)
    }

    fun stopDiscovery() {
        deviceDiscovery.stopDiscovery()
    }

    fun prepareForDeviceDiscovery() {
        // The heartbeat stops so it no longer polls the old device while the user chooses another;
        // stored tokens are kept.
        stopHeartbeat()

        _uiState.update {
            it.copy(
                isAuthenticated = false,
                pairingToken = null,
                pairingError = null,
                error = null
            )
        }
    }

    fun selectDevice(device: Device) {
        // Only sets the target; no token lookup, repository update or heartbeat happens until a
        // connect or pair call.
        _deviceIp.value = device.ipAddress
    }

    fun isSavedDevice(device: Device): Boolean {
        val savedIds = tokenRepository.getSavedDeviceIds()
        // A device counts as saved if its address or its trimmed device id is a key in the token
        // store.
        return savedIds.contains(device.ipAddress) ||
            normalizedDeviceId(device.deviceId)?.let { savedIds.contains(it) } == true
    }

    fun setDeviceIp(ip: String) {
        _deviceIp.value = ip
    }

    fun triggerPairingScreen() {
        // Silently does nothing when no target is set.
        val ip = _deviceIp.value ?: return
        _uiState.update {
            it.copy(error = null)
        }
        viewModelScope.launch {
            try {
                // Asks the device to show its pairing screen; any failure is shown as a fixed
                // error message instead of the exception text.
                pairingUseCase.initiatePairing(ip)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = "Cihazin eslestirme ekrani acilamadi. Lutfen ESP'nin acik ve ayni agda oldugunu kontrol edin.")
                }
            }
        }
    }

    fun clearPairingTriggerError() {
        _uiState.update { it.copy(error = null) }
    }

    fun pairWithScannedData(ip: String, code: String) {
        // The scanned address must be set before pairWithCode, which reads it from the target
        // field.
        setDeviceIp(ip)
        pairWithCode(code)
    }

    companion object {
        /**
         * Hostnames used as fallbacks; they are never stored as token keys or as the saved
         * address.
         */
        const val MDNS_HOST = "pucks.local"
        const val LEGACY_MDNS_HOST = "solletro.local"
        /**
         * Heartbeat period; with two failures needed, loss is noticed about 15 seconds after the
         * first failed check.
         */
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
        private const val DISCONNECT_THRESHOLD = 2
        private const val MAX_CONSECUTIVE_HEARTBEAT_FAILURES = 2       // 2 failures triggers hostname re-resolve
    }

    fun pairWithCode(code: String) {
        // Read once here; the coroutine below keeps using this value even if the target changes
        // while pairing runs.
        val ip = _deviceIp.value
        if (ip == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val response = pairingUseCase(ip, code)
                // Both a "success" status and a token are required; any other response shows the
                // device's message or a fallback.
                if (response.status == "success" && response.token != null) {
                    // Save token
                    saveTokenAliases(ip, response.deviceId, response.token)
                    activateDevice(ip, response.token)

                    // Start heartbeat monitoring
                    startHeartbeat()
                } else {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = response.message ?: "Pairing failed"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "An unknown error occurred"
                    )
                }
            }
        }
    }

    /**
     * Defaults to the mDNS hostname, so it can work before the device's address is known.
     */
    fun beginAutoPair(host: String = MDNS_HOST) {
        setDeviceIp(host)
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            deviceRepository.setManualIp(host)
            // Poll the device up to 30 times, 3 seconds apart, until it answers
            var reachable = false
            var attempts = 0
            // Up to 30 probes with a 3-second wait after each failure, about 90 seconds at most.
            // Example: a device that first answers on the 4th probe is paired after 9 seconds of
            // waiting.
            while (attempts < 30 && !reachable) {
                reachable = runCatching {
                    deviceRepository.getDeviceStats()
                }.isSuccess
                if (!reachable) {
                    delay(3_000L)
                    attempts++
                }
            }

            val paired = if (reachable) {
                runCatching {
                    // Pairs with the fixed code "AUTO"; an exception here is turned into false by
                    // getOrDefault, the same as a rejected response.
                    val response = pairingUseCase(host, "AUTO")
                    if (response.status == "success" && response.token != null) {
                        saveTokenAliases(host, response.deviceId, response.token)
                        activateDevice(host, response.token)
                        startHeartbeat()
                        true
                    } else {
                        false
                    }
                }.getOrDefault(false)
            } else {
                false
            }

            // On any failure loading ends and the pairing screen is requested for the same host,
            // which was set as the target above.
            if (!paired) {
                _uiState.update { it.copy(isLoading = false) }
                triggerPairingScreen()
            }
        }
    }

    /**
     * The finally block always clears every token, the repository host, the target and the whole
     * screen state, then calls onDone, whether the reset succeeded or not.
     */
    fun factoryReset(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                deviceRepository.factoryReset()
                try {
                    // Only devices whose trimmed id starts with "python-host-" lose their stored
                    // tokens here; other devices' keys are removed later by clearAllTokens.
                    deviceRepository.getDiscoveredDevices().forEach { device ->
                        val stableId = device.deviceId?.trim()?.takeIf { it.isNotEmpty() }
                        if (stableId != null && stableId.startsWith("python-host-")) {
                            tokenRepository.removeDevice(stableId)
                        }
                    }
                } catch (_: Exception) {
                    // Discovery errors during reset are not fatal; stop local runtime state anyway.
                }
                // Runs after the reset request so no heartbeat or pending save keeps talking to
                // the device while it wipes itself.
                waitForFactoryResetTermination()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Factory reset failed") }
            } finally {
                clearAllTokens()
                deviceRepository.setManualIp(null)
                _uiState.value = DeviceScreenState()
                _deviceIp.value = null
                onDone()
            }
        }
    }

    fun reconnect(device: Device) {
        selectDevice(device)
        viewModelScope.launch {
            deviceRepository.setManualIp(device.ipAddress)
            // Stats are fetched only to learn the device id when the Device object lacks one; a
            // failure just leaves it null.
            val stats = runCatching {
                deviceRepository.getDeviceStats()
            }.getOrNull()
            // The discovered id wins over the one the device reports.
            val stableDeviceId = normalizedDeviceId(device.deviceId)
                ?: normalizedDeviceId(stats?.deviceId)
            // Looks up by stable id first, then by address, so a device whose address changed is
            // still found by id.
            val token = stableDeviceId?.let { tokenRepository.getTokenForDevice(it) }
                ?: tokenRepository.getTokenForDevice(device.ipAddress)
            if (token != null) {
                // Re-stores the token under the current address and id so both keys point to it
                // after the reconnect.
                saveTokenAliases(device.ipAddress, stableDeviceId, token)
                activateDevice(device.ipAddress, token)
                startHeartbeat()
            } else {
                triggerPairingScreen()
            }
        }
    }


    /**
     * Get settings
     */
    fun getSettings() {
        // Unlike most actions this passes the address to the use case explicitly.
        val ip = ensureIp()
        if (ip == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                val settings = getSettingsUseCase(ip)
                _uiState.update { it.copy(isLoading = false, settings = settings) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Could not load settings"
                    )
                }
            }
        }
    }

    /**
     * Load the list of installed clock faces.
     */
    fun loadInstalledClockFaces() {
        // The address itself is not needed; the call only makes sure the repository host is set.
        if (ensureIp() == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            try {
                val faces = deviceRepository.getInstalledClockFaces()
                _uiState.update { it.copy(installedClockFaces = faces, error = null) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = e.message ?: "Could not load clock faces")
                }
            }
        }
    }

    /**
     * Activate an installed clock face.
     *
     * A successful response is not treated as the final success signal until the
     * refreshed installed list confirms that the same ID is active.
     */
    fun activateClockFace(id: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        if (ensureIp() == null) {
            val message = "IP address not set"
            _uiState.update { it.copy(error = message) }
            onResult?.invoke(false, message)
            return
        }

        viewModelScope.launch {
            try {
                deviceRepository.activateClockFace(id)
                val refreshedFaces = deviceRepository.getInstalledClockFaces()
                // A face missing from the refreshed list counts as not confirmed, the same as one
                // that is present but inactive.
                val activatedFace = refreshedFaces.firstOrNull { it.id == id }

                // The refreshed list is stored in both branches so the UI shows the device's
                // actual active face either way.
                if (activatedFace?.isActive == true) {
                    _uiState.update { it.copy(installedClockFaces = refreshedFaces, error = null) }
                    onResult?.invoke(true, null)
                } else {
                    val message = "Cihaz saat yüzünü etkinleştirmeyi doğrulamadı"
                    _uiState.update {
                        it.copy(
                            installedClockFaces = refreshedFaces,
                            error = message
                        )
                    }
                    onResult?.invoke(false, message)
                }
            } catch (e: Exception) {
                val message = e.message ?: "Could not activate clock face"
                _uiState.update { it.copy(error = message) }
                onResult?.invoke(false, message)
            }
        }
    }



    /** Deletes an installed clock face by its id, then refreshes the installed list. */
    fun deleteClockFace(id: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        // Only the null check matters; the returned address is unused because the repository
        // already has its host.
        ensureIp() ?: run {
            val message = "IP address not set"
            _uiState.update { it.copy(error = message) }
            onResult?.invoke(false, message)
            return
        }
        viewModelScope.launch {
            try {
                deviceRepository.deleteClockFace(id)
                // Refresh installed faces so the UI reflects the deletion immediately.
                val faces = deviceRepository.getInstalledClockFaces()
                // Clearing error here hides an earlier failure once a delete succeeds.
                _uiState.update { it.copy(error = null, installedClockFaces = faces) }
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val message = e.message ?: "Could not delete clock face"
                _uiState.update { it.copy(error = message) }
                onResult?.invoke(false, message)
            }
        }
    }

    /** Saves settings to the device at [ip]; on failure restores [previousSettings]. Calls [onResult] with success or error. */
    internal suspend fun persistSettings(
        ip: String,
        settings: DeviceSettings,
        previousSettings: DeviceSettings?,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ) {
        // Callers have already shown the new settings, so success leaves state alone and only
        // failure writes the old settings and the error back.
        try {
            saveSettingsUseCase(ip, settings)
            onResult?.invoke(true, null)
        } catch (e: Exception) {
            val message = e.message ?: "Could not save settings"
            _uiState.update {
                it.copy(
                    error = message,
                    settings = previousSettings,
                )
            }
            onResult?.invoke(false, message)
        }
    }

    fun saveSettings(settings: DeviceSettings) {
        val ip = ensureIp() ?: run {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        // Optimistic update: emit new settings immediately so UI reacts instantly
        val previousSettings = _uiState.value.settings
        // The previous value is captured before this optimistic update, so it is what a failed
        // save restores.
        _uiState.update { it.copy(error = null, settings = settings) }
        // Cancelling here drops an edit still inside its 300 ms wait. Example: edits at 0, 100 and
        // 200 ms leave only the last one, saved at about 500 ms.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            // Debounce: coalesce edits and only save after 300ms of no changes.
            delay(300L)
            // Once the wait has passed, the network save finishes even if a newer edit cancels
            // this job or the scope ends.
            withContext(NonCancellable) {
                persistSettings(ip, settings, previousSettings)
            }
        }
    }

    /** Saves settings to the device immediately, without debounce; the save is not cancelled with the scope. */
    fun saveSettingsImmediately(settings: DeviceSettings, onResult: ((Boolean, String?) -> Unit)? = null) {
        val ip = ensureIp() ?: run {
            val message = "IP address not set"
            _uiState.update { it.copy(error = message) }
            onResult?.invoke(false, message)
            return
        }
        val previousSettings = _uiState.value.settings
        _uiState.update { it.copy(error = null, settings = settings) }
        // A pending debounced save is dropped so it cannot overwrite these settings after they are
        // sent.
        saveJob?.cancel()
        // This launch is not stored in saveJob, so a later saveSettings call cannot cancel it.
        viewModelScope.launch(NonCancellable) {
            persistSettings(ip, settings, previousSettings, onResult)
        }
    }

    /**
     * Colors are shown at once only when settings are already loaded; there is no rollback if the
     * save fails.
     */
    fun saveDeviceColors(colors: Map<String, String>) {
        // With no IP this returns without setting error.
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // Update state immediately so the UI shows the new colors before the save completes
                _uiState.value.settings?.let { current ->
                    _uiState.update { it.copy(settings = current.copy(colors = colors)) }
                }
                // Sends the color map straight to the repository rather than through the settings
                // use case.
                deviceRepository.saveSettings(colors)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = e.message ?: "Could not save colors")
                }
            }
        }
    }


    fun saveClockFaceCustomization(
        faceId: Int,
        colors: Map<String, String>,
        inRoutinePool: Boolean,
    ) {
        // Returns silently when settings have not been loaded, since the new value is built from
        // them.
        val current = _uiState.value.settings ?: return
        // Toggles one face in the routine pool and keeps the list sorted. Example: [3, 1] with
        // face 2 added gives [1, 2, 3]; removing 3 instead gives [1].
        val routineFaces = current.routineClockFaces.toMutableSet().apply {
            if (inRoutinePool) add(faceId) else remove(faceId)
        }.toList().sorted()

        // Goes through the debounced save, while the mode command below is sent at once, so the
        // device may switch mode before the new colors are stored.
        saveSettings(current.copy(colors = colors, routineClockFaces = routineFaces))

        // Preview of the latest edit: the device switches to clock mode right away.
        sendRemoteControlCommand("set_mode", "MODE_CLOCK")
    }

    fun getDeviceStats() {
        ensureIp() ?: run {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                // The use case takes no address; the earlier ensureIp call has already pointed the
                // repository at the device.
                val stats = getDeviceStatsUseCase()
                // Device info is optional: a failure here leaves it null.
                val info = runCatching { deviceRepository.getDeviceInfo() }.getOrNull()
                _uiState.update {
                    it.copy(isLoading = false, deviceStats = stats, deviceInfo = info)
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Could not load stats",
                    )
                }
            }
        }
    }

    fun sendRemoteControlCommand(action: String, mode: String? = null) {
        ensureIp() ?: run {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        viewModelScope.launch {
            try {
                // The mode is optional; callers such as saveClockFaceCustomization pass "set_mode"
                // with a mode name.
                remoteControlUseCase(action, mode)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Command failed") }
            }
        }
    }

    /**
     * Sends a notification to the device: appName + title + text + packageName,
     * shown for durationMs with the given size and style.
     * onResult: success flag + error message on failure.
     */
    fun sendNotification(
        appName: String,
        title: String,
        text: String,
        packageName: String,
        durationMs: Long,
        size: Int = 1,
        style: Int = 0,
        onResult: ((isSuccess: Boolean, errorMessage: String?) -> Unit)? = null,
    ) {
        // On a missing address the error is set and the callback fires synchronously, before any
        // coroutine starts.
        val ip = ensureIp()
        if (ip == null) {
            val error = "IP address not set"
            _uiState.update { it.copy(error = error) }
            onResult?.invoke(false, error)
            return
        }
        viewModelScope.launch {
            try {
                deviceRepository.sendNotification(
                    appName, title, text, packageName, durationMs, size, style,
                )
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val error = e.message ?: "Bildirim gönderilemedi"
                _uiState.update { it.copy(error = error) }
                onResult?.invoke(false, error)
            }
        }
    }

    // Bildirim ikonunu cihaza yükle
    fun uploadNotifIcon(data: ByteArray, onResult: ((Boolean, String?) -> Unit)? = null) {
        if (ensureIp() == null) {
            val message = "IP address not set"
            _uiState.update { it.copy(error = message) }
            onResult?.invoke(false, message)
            return
        }

        viewModelScope.launch {
            try {
                // Sends the raw bytes as given; size and format are checked by the repository or
                // the device, not here.
                deviceRepository.uploadNotifIcon(data)
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val message = e.message ?: "Bildirim ikonu yüklenemedi"
                _uiState.update { it.copy(error = message) }
                onResult?.invoke(false, message)
            }
        }
    }

    // Reset colors to defaults
    fun resetColors(clockFaceId: Int) {
        if (ensureIp() == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }

        viewModelScope.launch {
            try {
                // getSettings launches its own coroutine, so this refresh is not awaited, and its
                // errors are reported by getSettings itself.
                resetColorsUseCase(clockFaceId)
                // Refresh settings to get updated colors
                getSettings()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Reset failed") }
            }
        }
    }

    /**
     * Attempts to auto-connect to a device.
     * Races every previously saved network device (ignoring old BLE entries) together with the
     * pucks.local and solletro.local hostnames; the first one that responds wins.
     * @param onSuccess Called when connection is successful.
     * @param onFailure Called when all connection attempts fail.
     */
    fun autoConnect(onSuccess: () -> Unit, onFailure: () -> Unit) {
        viewModelScope.launch {
            val savedTargets = tokenRepository.getSavedDeviceIds()
                .filter { isNetworkTarget(it) }
            // Hostname fallbacks
            val candidates = (savedTargets + MDNS_HOST + LEGACY_MDNS_HOST).toSet()

            // Race all candidates in parallel; the first success short-circuits the others.
            val winner = CompletableDeferred<String?>()
            // Each candidate is probed in its own child coroutine that shares the same winner
            // deferred.
            val jobs = candidates.map { target ->
                launch {
                    // A probe that starts after a winner exists skips its connection check.
                    if (winner.isCompleted) return@launch
                    checkConnectionAndComplete(this@DeviceViewModel, target, winner)
                }
            }
            // Don't wait forever: declare failure after a timeout if nothing responds.
            val timeout = launch {
                // If a target already won, the timeout's complete(null) has no effect and the
                // winner stands.
                completeAfterTimeout(winner)
            }

            // Suspends until a probe or the timeout completes the deferred; a null result means no
            // candidate answered in time.
            val hit = winner.await()
            // The losing probes and the timeout are cancelled once the result is known.
            jobs.forEach { it.cancel() }
            timeout.cancel()

            if (hit != null) {
                deviceRepository.setManualIp(hit)
                // Stats give the device's own address and id; on failure both fall back as below.
                val stats = runCatching { deviceRepository.getDeviceStats() }.getOrNull()
                // Prefer the address the device reports; otherwise resolve the fallback hostnames
                val resolvedIp = stats?.ip?.takeIf { it.isNotBlank() }
                    ?: if (hit != MDNS_HOST && hit != LEGACY_MDNS_HOST) {
                        hit
                    } else {
                        resolveHostnameOrNull(hit) ?: hit
                    }
                // Look up the token by stable device id first, then by address
                val deviceId = normalizedDeviceId(stats?.deviceId)
                val authToken = deviceId?.let(tokenRepository::getTokenForDevice)
                    ?: tokenRepository.getTokenForDevice(resolvedIp)
                    ?: tokenRepository.getTokenForDevice(hit)
                if (authToken != null) {
                    // Only "pucks.local" is swapped for its resolved address; any other hit,
                    // including "solletro.local", is connected to exactly as it answered.
                    val connectIp = if (hit == MDNS_HOST) resolvedIp else hit
                    // Stores the token under the address actually used, so the next autoConnect
                    // can find it directly.
                    saveTokenAliases(connectIp, deviceId, authToken)
                    activateDevice(connectIp, authToken)
                    startHeartbeat()
                    onSuccess()
                } else {
                    onFailure()
                }
            } else {
                onFailure()
            }
        }
    }

    /**
     * Removes a saved device by IP and reloads the list.
     */
    fun removeDevice(ip: String) {
        // The address key is always removed; the device-id key only when this address belongs to
        // the device whose stats are loaded.
        tokenRepository.removeDevice(ip)
        // Also remove by deviceId if available
        val deviceId = normalizedDeviceId(_uiState.value.deviceStats?.deviceId)
        // The stats describe the current device only, so their id is removed only when the address
        // matches that device.
        if (deviceId != null && (ip == _deviceIp.value || ip == _uiState.value.deviceStats?.ip)) {
            tokenRepository.removeDevice(deviceId)
        }
        loadSavedDeviceIds()
    }

    /**
     * Connects to a saved device by IP.
     * @param ip The IP address of the device to connect to.
     */
    fun connectToSavedDevice(ip: String) {
        // Returns silently when no token is stored under this exact address; no device-id lookup
        // is tried.
        val token = tokenRepository.getTokenForDevice(ip) ?: return

        // Save as current device
        tokenRepository.saveToken(token)
        // Unlike activateDevice, this saves the address even if it is a hostname and leaves
        // isAuthenticated unchanged.
        tokenRepository.saveIp(ip)

        // Update state
        _authToken.value = token
        _deviceIp.value = ip
        deviceRepository.setManualIp(ip)

        // pendingIp is cleared here, while the pairing error is left as it was.
        _uiState.update { it.copy(
            isLoading = false,
            pairingToken = token,
            pendingIp = null
        ) }

        // Reload savedDeviceIds to update UI
        loadSavedDeviceIds()

        // Start heartbeat
        startHeartbeat()
    }

    /**
     * Start heartbeat polling.
     * Pings device every 15 seconds to check if it's still online.
     * On failure after 2 consecutive tries, re-resolves the device hostname.
     */
    fun startHeartbeat() {
        // Cancels any earlier loop so two heartbeats never run at once.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            // The first check runs at once and later ones every 15 seconds; the loop ends only
            // when the job is cancelled.
            while (true) {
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
        // With no earlier stats, an empty DeviceStats is the base, so fields the heartbeat omits
        // stay at its defaults.
        val base = previous ?: DeviceStats()
        // Zero or blank heartbeat values keep the previous ones. Example: previous free_heap
        // 120000 and heartbeat free_heap 0 keep 120000. wifi_rssi, weather_display_mode and
        // gif_playing are always taken from the heartbeat, even when null.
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
        // No target means nothing to check; the loop keeps running and retries next period.
        if (_deviceIp.value == null) return

        var heartbeatFailed = false
        // Three outcomes: stats (success), an exception (failure), or null without an exception,
        // which leaves the counter and state unchanged.
        val stats = try {
            deviceRepository.tryHeartbeat()
        } catch (_: Exception) {
            heartbeatFailed = true
            null
        }

        // An empty answer without an error is neither a success nor a failure
        if (stats == null && !heartbeatFailed) return

        // A successful heartbeat also re-stores the token under the device's own id and address,
        // keeping those keys current if the address changes.
        if (stats != null) {
            // Heartbeat succeeded - reset failure counter
            consecutiveHeartbeatFailures = 0

            // Store the current token under the device id and its stable IP.
            val token = _deviceIp.value?.let { tokenRepository.getTokenForDevice(it) }
                ?: tokenRepository.getToken()
            // The token comes from the current address key, or from the current-token slot if that
            // key is missing.
            val deviceId = normalizedDeviceId(stats.deviceId)
            token?.let { token ->
                deviceId?.let { deviceId ->
                    tokenRepository.saveTokenForDevice(deviceId, token)
                }
                // A blank address or the hostname itself is never used as a key.
                stats.ip?.takeIf { it.isNotBlank() && it != MDNS_HOST }?.let { stableIp ->
                    tokenRepository.saveTokenForDevice(stableIp, token)
                }
            }

            // Connection status and signal strength are set from every successful heartbeat.
            _uiState.update { state ->
                state.copy(
                    deviceStats = mergeHeartbeatStats(state.deviceStats, stats),
                    isDeviceConnected = true,
                    wifiRssi = stats.wifi_rssi
                )
            }
        } else {
            // Example: a failure at 0 s makes the count 1 with no action; a second at 15 s reaches
            // 2 and triggers the connection check below.
            consecutiveHeartbeatFailures++
            if (consecutiveHeartbeatFailures >= MAX_CONSECUTIVE_HEARTBEAT_FAILURES) {
                // The check always targets the mDNS hostname, even when the current target is a
                // numeric address.
                val isConnectionAvailable = deviceRepository.checkConnection(MDNS_HOST)

                // When the hostname is unreachable the counter is not reset, so every later
                // failure repeats this check.
                if (!isConnectionAvailable) {
                    _uiState.update { state ->
                        state.copy(isDeviceConnected = false)
                    }
                } else {
                    // Re-resolve the hostname, falling back to the hostname itself
                    val newIp = resolveHostnameOrNull(MDNS_HOST) ?: MDNS_HOST
                    // The resolved address, or the hostname itself if resolution fails, becomes
                    // both the repository host and the target.
                    deviceRepository.setManualIp(newIp)
                    _deviceIp.value = newIp
                    // Only a numeric result is persisted as the saved address.
                    if (newIp != MDNS_HOST) {
                        tokenRepository.saveIp(newIp)
                    }
                    // A reachable hostname counts as recovery, so counting starts again from zero.
                    consecutiveHeartbeatFailures = 0
                    _uiState.update { state ->
                        state.copy(isDeviceConnected = true)
                    }
                }
            }
        }
    }

    /**
     * Reconnect to the device by running a heartbeat check right away.
     */
    fun reconnectDevice() {
        // Starts counting afresh and shows disconnected until this one-off check reports success.
        consecutiveHeartbeatFailures = 0
        // The check runs once outside the heartbeat loop and does not start or restart it.
        _uiState.update { it.copy(isDeviceConnected = false) }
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
        // Ends the polling loop together with the model.
        stopHeartbeat()
    }

    /**
     * Save settings via REST POST.
     */
    fun saveDeviceSettings(settings: DeviceSettings) {
        val ip = ensureIp()
        if (ip == null) {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        viewModelScope.launch {
            try {
                // Goes straight to the repository, with no optimistic update or rollback, unlike
                // saveSettings.
                deviceRepository.saveDeviceSettings(settings)
            } catch (e: Exception) {
                _uiState.update { state ->
                    state.copy(error = e.message ?: "Could not save settings")
                }
            }
        }
    }


    fun getWeatherSettings() {
        // Returns silently with no error when no target is set, as do the weather, alarm and
        // brightness calls below.
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                val settings = deviceRepository.getWeatherSettings()
                _uiState.update { it.copy(weatherSettings = settings) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Hava durumu ayarlari alinamadi") }
            }
        }
    }

    fun saveWeatherSettings(settings: WeatherSettings) {
        if (ensureIp() == null) return
        // The new value is shown before the save; a failure sets an error but does not restore the
        // old value.
        _uiState.update { it.copy(weatherSettings = settings) }
        viewModelScope.launch {
            try {
                deviceRepository.saveWeatherSettings(settings)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Hava durumu ayarlari kaydedilemedi") }
            }
        }
    }

    fun loadAlarms() {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                // The fetched list replaces the stored alarms entirely.
                val alarms = deviceRepository.getAlarms()
                _uiState.update { it.copy(alarms = alarms) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Alarmlar yuklenemedi") }
            }
        }
    }

    fun saveAlarm(alarm: Alarm) {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                // After a successful save the list is reloaded from the device, in a separate
                // coroutine that reports its own errors.
                deviceRepository.saveAlarm(alarm)
                loadAlarms()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Alarm kaydedilemedi") }
            }
        }
    }

    fun setAlarmSystemEnabled(enabled: Boolean) {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                // The alarm list is reloaded after the toggle so the UI reflects the device's
                // view.
                deviceRepository.setAlarmSystemEnabled(enabled)
                loadAlarms()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Alarm sistemi guncellenemedi") }
            }
        }
    }

    fun setBrightness(value: Int) {
        if (ensureIp() == null) return
        viewModelScope.launch {
            try {
                // No local state changes here; only failures are shown.
                deviceRepository.setBrightness(value)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Parlaklik ayarlanamadi") }
            }
        }
    }


    fun applyClockFaceTheme(id: String, bg: String, color: String, onDone: ((Boolean) -> Unit)?) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // The callback reports only success or failure; the error message goes to the
                // screen state.
                deviceRepository.setClockFaceTheme(id, bg, color)
                onDone?.invoke(true)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Tema uygulanamadi") }
                onDone?.invoke(false)
            }
        }
    }

    fun setHourglassTheme(theme: Int) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // The raw value is sent to the device, while local state stores the value clamped
                // to 0..5. Example: 7 is sent as 7 but stored as 5.
                deviceRepository.setHourglassTheme(theme)
                // The device supports hourglass themes 0..5 only.
                val clamped = theme.coerceIn(0, 5)
                _uiState.update { st ->
                    st.copy(settings = st.settings?.copy(hourglass_theme = clamped))
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Kum saati teması uygulanamadı") }
            }
        }
    }

    fun setPrayerOnHome(enabled: Boolean) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // Local settings change only after the device accepts the value; if settings were
                // never loaded they stay null.
                deviceRepository.setPrayerOnHome(enabled)
                _uiState.update { st -> st.copy(settings = st.settings?.copy(prayer_on_home = enabled)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Namaz ayari kaydedilemedi") }
            }
        }
    }

    fun setPrayerCity(city: String) {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                deviceRepository.setPrayerCity(city)
                // Same pattern as setPrayerOnHome: local state follows only a successful save.
                _uiState.update { st -> st.copy(settings = st.settings?.copy(prayerCity = city)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Namaz sehri kaydedilemedi") }
            }
        }
    }

    fun getDeviceLogs() {
        ensureIp() ?: return
        viewModelScope.launch {
            try {
                // Loading is set inside the try so the catch always clears it again.
                _uiState.update { it.copy(isLoading = true) }
                val logs = deviceRepository.getDeviceLogs()
                _uiState.update { it.copy(isLoading = false, deviceLogs = logs) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Loglar alinamadi") }
            }
        }
    }

    suspend fun getScreenPluginsSnapshot(): List<ScreenPlugin> {
        // Any failure gives an empty list, so callers cannot tell an error from a device with no
        // plugins; no target check or error state is involved.
        return try {
            deviceRepository.getScreenPlugins().plugins
        } catch (e: Exception) {
            emptyList()
        }
    }


    /**
     * Clear the device logs
     */
    fun clearDeviceLogs() {
        // With no IP this returns silently, without setting error, unlike the upload and
        // precheck calls.
        ensureIp() ?: return

        viewModelScope.launch {
            try {
                deviceRepository.clearDeviceLogs()
                // Clear the logs from the current state
                _uiState.update { it.copy(deviceLogs = emptyList()) }
            } catch (e: Exception) {
                // Exceptions with a null message fall back to a fixed text so error is
                // never set to null here.
                _uiState.update { it.copy(error = e.message ?: "Loglar silinemedi") }
            }
        }
    }

    /**
     * Upload firmware to the device
     * @param data The firmware bytes to upload
     * @param filename The name of the firmware file
     * @param onResult Callback with success status and message
     */
    fun uploadFirmware(
        data: ByteArray,
        filename: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        if (ensureIp() == null) {
            val errorMsg = "IP address not set"
            _uiState.update { it.copy(error = errorMsg) }
            onResult?.invoke(false, errorMsg)
            return
        }

        // The heartbeat is paused before the upload starts so no polling competes with it.
        stopHeartbeat()

        viewModelScope.launch {
            try {
                // The callback runs inside the coroutine once the upload completes or fails.
                deviceRepository.uploadFirmware(data, filename)
                onResult?.invoke(true, null) // Success callback
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Firmware update failed"
                _uiState.update { it.copy(error = errorMsg) }
                onResult?.invoke(false, errorMsg) // Failure callback
            } finally {
                // The heartbeat restarts after success or failure alike.
                startHeartbeat()
            }
        }
    }

    fun getSelfUpdatePrecheck(onResult: (Boolean, SelfUpdatePrecheckResponse?, String?) -> Unit) {
        if (ensureIp() == null) {
            val errorMsg = "IP address not set"
            _uiState.update { it.copy(error = errorMsg) }
            onResult(false, null, errorMsg)
            return
        }

        viewModelScope.launch {
            try {
                // The firmware version and build are stored on success even when the precheck
                // itself reports not ok.
                val precheck = deviceRepository.getSelfUpdatePrecheck()
                _uiState.update {
                    it.copy(
                        connectedFirmwareVersion = precheck.firmware_version,
                        connectedFirmwareBuild = precheck.firmware_build
                    )
                }
                // A not-ok precheck goes to the caller with its reason but does not set the screen
                // error.
                onResult(precheck.ok, precheck, precheck.reason)
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Self update precheck failed"
                _uiState.update { it.copy(error = errorMsg) }
                onResult(false, null, errorMsg)
            }
        }
    }

    fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: ((Int, Int?, String) -> Unit)? = null,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        if (ensureIp() == null) {
            val errorMsg = "IP address not set"
            _uiState.update { it.copy(error = errorMsg) }
            onResult?.invoke(false, errorMsg)
            return
        }

        // The heartbeat stays off for the whole migration, including after a successful upload.
        stopHeartbeat()

        viewModelScope.launch {
            try {
                // Device progress is forwarded unchanged; the checksum is passed through as given.
                deviceRepository.uploadSelfMigrationFirmware(
                    data,
                    filename,
                    sha256,
                    { stage: Int, progress: Int?, message: String ->
                        onProgress?.invoke(stage, progress, message)
                    }
                )
                // After the upload returns, stage 2 is reported with no percentage before the
                // success callback.
                onProgress?.invoke(2, null, "Cihaz kendi kendini güncelliyor")
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Self migration update failed"
                _uiState.update { it.copy(error = errorMsg) }
                onResult?.invoke(false, errorMsg)
                // The heartbeat is resumed only when the update fails
                startHeartbeat()
            }
        }
    }


    fun getSelfUpdateStatus(onResult: (ok: Boolean, data: SelfUpdateStatusResponse?, error: String?) -> Unit) {
        // ensureIp()'s value is unused; only null matters. The return inside run exits the whole
        // function, so a missing IP sets error and calls onResult at once, before any
        // coroutine starts.
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(error = error) }
            onResult(false, null, error)
            return
        }
        viewModelScope.launch {
            try {
                // The call uses the repository's current host; the earlier check only made sure
                // one is set.
                val status = deviceRepository.getSelfUpdateStatus()
                // A response with ok false goes to the caller unchanged, data included;
                // error changes only when the call throws.
                onResult(status.ok, status, status.error)
            } catch (e: Exception) {
                val error = e.message ?: "Self update status failed"
                _uiState.update { it.copy(error = error) }
                onResult(false, null, error)
            }
        }
    }

    fun cancelSelfUpdate(onResult: (ok: Boolean, error: String?) -> Unit) {
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(error = error) }
            onResult(false, error)
            return
        }
        viewModelScope.launch {
            try {
                // Success means only that the cancel request did not throw.
                deviceRepository.cancelSelfUpdate()
                onResult(true, null)
            } catch (e: Exception) {
                val error = e.message ?: "Self update cancel failed"
                _uiState.update { it.copy(error = error) }
                onResult(false, error)
            }
        }
    }

    fun recoverSelfUpdate(onResult: (ok: Boolean, data: SelfUpdateStatusResponse?, error: String?) -> Unit) {
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(error = error) }
            onResult(false, null, error)
            return
        }
        viewModelScope.launch {
            try {
                val status = deviceRepository.recoverSelfUpdate()
                // Like getSelfUpdateStatus, a not-ok reply is passed on with its data and does not
                // set the screen error.
                onResult(status.ok, status, status.error)
            } catch (e: Exception) {
                val error = e.message ?: "Self update recovery failed"
                _uiState.update { it.copy(error = error) }
                onResult(false, null, error)
            }
        }
    }

    /**
     * Launches a coroutine that waits for the device to complete its self-migration,
     * reporting progress via [onProgress] and status text via [onStatus], then fires [onResult].
     */
    fun pollSelfMigrationCompletion(
        expectedVersion: String? = null,
        expectedBuild: Int? = null,
        onProgress: ((stage: Int, percent: Int?, message: String) -> Unit)? = null,
        onStatus: (String?) -> Unit,
        onResult: (ok: Boolean, error: String?) -> Unit
    ) {
        ensureIp() ?: run {
            val error = "IP address not set"
            _uiState.update { it.copy(error = error) }
            onResult(false, error)
            return
        }
        viewModelScope.launch {
            // The polling object gets the model and every callback and is invoked inside this
            // coroutine, so it ends if viewModelScope is cancelled.
            PollSelfMigrationCompletion(
                this@DeviceViewModel,
                onProgress,
                onResult,
                expectedVersion,
                expectedBuild,
                onStatus
            )()
        }
    }

    // ─── Language sync ────────────────────────────────────────────────────────

    /**
     * Uploads the language file for [langCode] to the device, falling back to the
     * set_language remote command if the upload fails.
     */
    fun uploadLangFile(langCode: String) {
        // This action has no callback, so error is the only sign of a missing IP or a
        // failed sync.
        ensureIp() ?: run {
            _uiState.update { it.copy(error = "IP address not set") }
            return
        }
        viewModelScope.launch {
            try {
                // Success leaves state untouched; only a failed upload triggers the fallback
                // command.
                deviceRepository.uploadLangFile(langCode)
            } catch (uploadErr: Exception) {
                // Fallback: ask the device to switch language via the set_language remote command
                try {
                    // Sends the language code as the command's mode argument.
                    remoteControlUseCase("set_language", langCode)
                } catch (bcErr: Exception) {
                    _uiState.update {
                        // The error shows the fallback's message first, then the upload's, then a
                        // fixed text, so it is set only when both attempts fail.
                        it.copy(error = bcErr.message ?: uploadErr.message ?: "Language sync failed")
                    }
                }
            }
        }
    }

    private class UploadProgressReporter(
        private val model: DeviceViewModel,
        private val onProgress: ((stage: Int, percent: Int?, message: String) -> Unit)?
    ) : (Int, Int?, String) -> Unit {
        override fun invoke(stage: Int, percent: Int?, message: String) {
            model.viewModelScope.launch {
                onProgress?.invoke(stage, percent, message)
            }
        }
    }
}
