package com.solletro.android.update

import com.solletro.android.BuildConfig
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solletro.android.settings.AppPreferences
import com.solletro.android.settings.GitLabFirmwareManifest
import com.solletro.android.settings.GitLabFirmwareUpdateRepository
import com.solletro.android.settings.isGitLabFirmwareNewer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Runs the app and firmware update checks and exposes the updates
 * that the user hasn't dismissed.
 */
class UpdateAvailabilityViewModel(
    private val appUpdateRepository: GitLabAndroidAppUpdateRepository,
    private val firmwareUpdateRepository: GitLabFirmwareUpdateRepository,
    private val appPrefs: AppPreferences
) : ViewModel() {

    private val _uiState = MutableStateFlow(UpdateAvailabilityState())
    val uiState: StateFlow<UpdateAvailabilityState> = _uiState.asStateFlow()

    /**
     * Each check runs on the IO dispatcher and fails silently.
     *
     * The firmware check is skipped when [deviceVersion] is null or blank;
     * the app-update check always runs.
     */
    fun checkForUpdates(deviceVersion: String?, deviceBuild: Int?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val manifest = appUpdateRepository.fetchLatestManifest()
                // Shown only when the code is above both the installed one and the last dismissed
                // code; with 120 dismissed, 120 stays hidden but 121 is shown.
                if (manifest.version_code > BuildConfig.VERSION_CODE
                    && manifest.version_code > appPrefs.dismissedAppUpdateVersionCode
                ) {
                    // The two checks run concurrently, so each changes only its own field through
                    // update {} and neither overwrites the other's result.
                    _uiState.update { it.copy(appManifest = manifest) }
                }
            } catch (_: Exception) {
            }
        }
        // The app check is already launched, so this return skips only the firmware check.
        if (deviceVersion.isNullOrBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val manifest = firmwareUpdateRepository.fetchLatestManifest()
                // A missing device build is passed as 0.
                val isNewer = isGitLabFirmwareNewer(
                    deviceVersion, deviceBuild ?: 0, manifest.version, manifest.build
                )
                // Dismissing build 57 hides every manifest up to build 57.
                if (isNewer && manifest.build > appPrefs.dismissedFirmwareUpdateBuild) {
                    _uiState.update { it.copy(firmwareManifest = manifest) }
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Suppresses the dismissed versions from being shown again. */
    fun dismiss(appDismissed: Boolean, firmwareDismissed: Boolean) {
        val state = _uiState.value
        if (appDismissed) {
            // With no manifest shown, the stored dismissal stays unchanged.
            state.appManifest?.let { appPrefs.dismissedAppUpdateVersionCode = it.version_code }
        }
        if (firmwareDismissed) {
            state.firmwareManifest?.let { appPrefs.dismissedFirmwareUpdateBuild = it.build }
        }
        _uiState.update {
            it.copy(
                appManifest = if (appDismissed) null else it.appManifest,
                firmwareManifest = if (firmwareDismissed) null else it.firmwareManifest
            )
        }
    }
}
