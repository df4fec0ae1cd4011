package com.solletro.shared.presentation.viewmodel

import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.domain.usecase.ResetColorsUseCase
import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.util.resolveHostnameOrNull
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val tokenRepository: TokenRepository,
    private val resetColorsUseCase: ResetColorsUseCase,
    private val deviceRepository: DeviceRepository,
    private val _uiState: MutableStateFlow<DeviceScreenState>,
    private val _deviceIp: MutableStateFlow<String>,
    private val _authToken: MutableStateFlow<String>
) : ViewModel() {

    companion object {
    }

    // Bildirim ikonunu cihaza yükle
    fun uploadNotifIcon(data: ByteArray, onResult: ((Boolean, String?) -> Unit)? = null) {
        // Without an address, no upload is started; the error goes to both the state and the
        // callback.
        if (ensureIp() == null) {
            val message = "IP address not set"
            _uiState.update { it.copy(errorMessage = message) }
            onResult?.invoke(false, message)
            return
        }

        viewModelScope.launch {
            try {
                deviceRepository.uploadNotifIcon(data)
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                val message = e.message ?: "Bildirim ikonu yüklenemedi"
                _uiState.update { it.copy(errorMessage = message) }
                onResult?.invoke(false, message)
            }
        }
    }

    // Reset colors to defaults
    fun resetColors(clockFaceId: Int) {
        if (ensureIp() == null) {
            _uiState.update { it.copy(errorMessage = "IP address not set") }
            return
        }

        viewModelScope.launch {
            try {
                resetColorsUseCase(clockFaceId)
                // Refresh settings to get updated colors
                getSettings()
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Reset failed") }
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
            val candidates = (savedTargets + "pucks.local" + "solletro.local").toSet()

            // Race all candidates in parallel; the first success short-circuits the others.
            val winner = CompletableDeferred<String?>()
            val jobs = candidates.map { target ->
                launch {
                    // A probe that starts after a winner is chosen does nothing; complete() only
                    // takes effect the first time, so later successes and the timeout's null are
                    // ignored.
                    if (winner.isCompleted) return@launch
                    if (checkTarget(target)) winner.complete(target)
                }
            }
            // Don't wait forever: declare failure after a timeout if nothing responds.
            val timeout = launch {
                delay(AutoConnectTimeoutMs)
                // If a target already won, this complete(null) has no effect and the winner
                // stands.
                winner.complete(null)
            }

            val hit = winner.await()
            // Once a result is known, the remaining probes and the timer are stopped so they
            // cannot keep running in this scope.
            jobs.forEach { it.cancel() }
            timeout.cancel()

            if (hit != null) {
                deviceRepository.setManualIp(hit)
                // A failed stats call does not abort the connect; the address and token then come
                // from the hit itself.
                val stats = runCatching { deviceRepository.getDeviceStats() }.getOrNull()
                // Prefer the address the device reports; otherwise resolve the fallback hostnames
                val resolvedIp = stats?.ip?.takeIf { it.isNotBlank() }
                    ?: if (hit != "pucks.local" && hit != "solletro.local") {
                        hit
                    } else {
                        resolveHostnameOrNull(hit) ?: hit
                    }
                // Look up the token by stable device id first, then by address
                val deviceId = normalizedDeviceId(stats?.deviceId)
                // The token is looked up in this order: stable device id, then resolved address,
                // then the raw target that answered.
                val authToken = deviceId?.let(tokenRepository::getTokenForDevice)
                    ?: tokenRepository.getTokenForDevice(resolvedIp)
                    ?: tokenRepository.getTokenForDevice(hit)
                if (authToken != null) {
                    // Only "pucks.local" is swapped for its resolved address; any other hit,
                    // including "solletro.local", is connected to exactly as it answered.
                    val connectIp = if (hit == "pucks.local") resolvedIp else hit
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
        tokenRepository.removeDevice(ip)
        // Also remove by deviceId if available
        val deviceId = normalizedDeviceId(_uiState.value.deviceStats?.deviceId)
        if (deviceId != null) {
            tokenRepository.removeDevice(deviceId)
        }
        loadSavedDeviceIds()
    }

    /**
     * Connects to a saved device by IP.
     * @param ip The IP address of the device to connect to.
     */
    fun connectToSavedDevice(ip: String) {
        // Without a saved token for this ip, nothing is changed.
        val token = tokenRepository.getTokenForDevice(ip) ?: return

        // Save as current device
        tokenRepository.saveToken(token)
        tokenRepository.saveIp(ip)

        // Update state
        _authToken.value = token
        _deviceIp.value = ip
        deviceRepository.setManualIp(ip)

        _uiState.update { it.copy(
            isLoading = false,
            authToken = token,
            pendingIp = null
        ) }

        // Reload savedDeviceIds to update UI
        loadSavedDeviceIds()

        // Start heartbeat
        startHeartbeat()
    }

}
