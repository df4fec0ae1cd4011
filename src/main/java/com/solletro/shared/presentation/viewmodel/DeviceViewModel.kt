package com.solletro.shared.presentation.viewmodel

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
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
    private var consecutiveHeartbeatFailures = 0
    private var heartbeatJob: Job? = null
    private var saveJob: Job? = null

    private val _uiState = MutableStateFlow(DeviceScreenState())
    val uiState: StateFlow<DeviceScreenState> = _uiState.asStateFlow()

    private val _savedDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    val savedDeviceIds: StateFlow<Set<String>> = _savedDeviceIds.asStateFlow()

    private val _deviceIp = MutableStateFlow<String?>(null)

    private val _authToken = MutableStateFlow<String?>(null)

    init {
        loadSavedDeviceIds()
    }

    private fun ensureIp(): String? {
        // The stored IP is used only when none is held in memory. Whatever is held is pushed to
        // deviceRepository on every call.
        if (_deviceIp.value == null) {
            _deviceIp.value = tokenRepository.getIp()
        }
        val ip = _deviceIp.value
        // Sync IP to shared repository
        ip?.let { deviceRepository.setManualIp(it) }
        return ip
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
        // The id is trimmed, and blank or null gives null. For example, "  abc " becomes "abc",
        // and "   " becomes null.
        return deviceId?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun saveTokenAliases(ip: String, deviceId: String?, token: String) {
        // mDNS hostnames are never used as token keys or saved ids. Several devices can answer to
        // the same name, so the token is keyed by the literal IP and by the stable device id.
        if (ip != MDNS_HOST && ip != LEGACY_MDNS_HOST) {
            tokenRepository.saveTokenForDevice(ip, token)
        }
        normalizedDeviceId(deviceId)?.let { stableId ->
            tokenRepository.saveTokenForDevice(stableId, token)
        }
        // This reloads the saved ids so savedDeviceIds reflects the aliases just written.
        loadSavedDeviceIds()
    }

    private fun activateDevice(ip: String, token: String) {
        tokenRepository.saveToken(token)
        // The same rule applies to the stored IP. A hostname target is kept in memory and in
        // deviceRepository but is never persisted as the last IP.
        if (ip != MDNS_HOST && ip != LEGACY_MDNS_HOST) {
            tokenRepository.saveIp(ip)
        }
        _deviceIp.value = ip
        _authToken.value = token
        deviceRepository.setManualIp(ip)
        _uiState.update {
            it.copy(
                isAuthenticated = false,
                authToken = token,
                pairingError = null
            )
        }
    }

    fun startDiscovery() {
        // The list is cleared before collecting, so results never carry over from an earlier scan.
        _uiState.update { it.copy(discoveredDevices = emptyList()) }
        deviceDiscovery.startDiscovery(tokenRepository.getIp())
            .onEach { device ->
                _uiState.update { state ->
                    val newList = state.discoveredDevices.toMutableList()
                    // Devices are deduplicated by IP, and the first one seen wins. A later
                    // emission with the same IP but a different device id or name is dropped.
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
        stopHeartbeat()

        _uiState.update {
            it.copy(
                isAuthenticated = false,
                authToken = null,
                pairingError = null,
                error = null
            )
        }
    }

    fun selectDevice(device: Device) {
        _deviceIp.value = device.ipAddress
    }

    fun isSavedDevice(device: Device): Boolean {
        val savedIds = tokenRepository.getSavedDeviceIds()
        // A device counts as saved if either alias matches, its IP or its trimmed id. These are
        // the two keys saveTokenAliases writes.
        return savedIds.contains(device.ipAddress) ||
            normalizedDeviceId(device.deviceId)?.let { savedIds.contains(it) } == true
    }

    fun setDeviceIp(ip: String) {
        _deviceIp.value = ip
    }

    fun triggerPairingScreen() {
        // Nothing happens until an IP has been selected or set.
        val ip = _deviceIp.value ?: return
        _uiState.update {
            it.copy(error = null)
        }
        viewModelScope.launch {
            try {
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
        setDeviceIp(ip)
        pairWithCode(code)
    }

    companion object {
        const val MDNS_HOST = "pucks.local"
        const val LEGACY_MDNS_HOST = "solletro.local"
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
        private const val DISCONNECT_THRESHOLD = 2
    }
}
