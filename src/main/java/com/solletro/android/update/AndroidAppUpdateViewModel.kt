/*
 * Drives the sideloaded Android update flow: it fetches a remote manifest, downloads and saves the
 * APK, and hands the saved file to the installer. All progress, results and errors live in one
 * immutable state object exposed as a StateFlow, and every step replaces it with a copy. The calls
 * must come in order: a successful check stores the manifest, download needs that manifest, and
 * install needs the path the download saved. Boolean flags in the state stop a second check,
 * download or manifest test from starting while one is running.
 */
package com.solletro.android.update

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AndroidAppUpdateViewModel(
    private val repository: GitLabAndroidAppUpdateRepository,
    private val installer: AndroidApkInstaller,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so fields a step doesn't name keep their earlier
     * values; callers only see the read-only uiState.
     */
    private val _uiState = MutableStateFlow(AndroidAppUpdateUiState())
    val uiState: StateFlow<AndroidAppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Does nothing when sideloaded updates are turned off in the build or a check is already
     * running.
     */
    fun checkAndroidAppUpdate() {
        if (!BuildConfig.ENABLE_SIDELOADED_APP_UPDATES || _uiState.value.androidUpdateChecking) return

        // Clears the old manifest and downloaded path first, so a download or install can't act on
        // results from an earlier check.
        _uiState.update {
            it.copy(
                androidUpdateChecking = true,
                androidUpdateReady = false,
                androidLatestManifest = null,
                androidDownloadedApkPath = null,
                androidUpdateError = null,
                androidDownloadProgress = 0f,
            )
        }

        // Runs the network call on the IO dispatcher in viewModelScope, so the work is cancelled
        // when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val manifest = repository.fetchLatestManifest()

                // For example, a manifest needing SDK 30 on an SDK 29 device throws here, and the
                // catch turns the message into androidUpdateError while the manifest stays null.
                if (manifest.min_android_sdk > Build.VERSION.SDK_INT) {
                    throw Exception(
                        "This Android update requires SDK ${manifest.min_android_sdk} or newer."
                    )
                }

                // The remote versionCode must be strictly greater than the installed one to count as
                // an update. For example, 114 is reported as up to date and 115 is offered.
                if (manifest.version_code <= BuildConfig.VERSION_CODE) {
                    // The manifest is still stored, and the error field carries the up-to-date
                    // message as a status for the UI.
                    _uiState.update {
                        it.copy(
                            androidUpdateChecking = false,
                            androidLatestManifest = manifest,
                            androidUpdateError = "Android app is already up to date.",
                        )
                    }
                    return@launch
                }

                // Only this branch leaves a newer manifest with no error, which is what
                // downloadAndroidAppUpdate needs to go ahead.
                _uiState.update {
                    it.copy(
                        androidUpdateChecking = false,
                        androidLatestManifest = manifest,
                        androidUpdateError = null,
                    )
                }
            } catch (error: Exception) {
                // Falls back to a generic message when the exception has none; the manifest keeps
                // the null set at the start.
                _uiState.update {
                    it.copy(
                        androidUpdateChecking = false,
                        androidUpdateError = error.message ?: "Android app update check failed.",
                    )
                }
            }
        }
    }

    /**
     * Unlike the other actions, this diagnostic isn't gated by the build flag and touches only the
     * manifestDebug fields.
     */
    fun testAndroidUpdateManifest() {
        if (_uiState.value.manifestDebugRunning) return

        _uiState.update {
            it.copy(
                manifestDebugRunning = true,
                manifestDebugResult = null,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val debug = repository.testLatestManifest()
                val manifest = debug.manifest

                // trimIndent removes the shared leading indentation, so each field starts on its
                // own unindented line.
                val result = """
                    Manifest URL: ${debug.manifestUrl}
                    HTTP status: ${debug.httpStatus}
                    Remote version: ${manifest.version_name}
                    Remote versionCode: ${manifest.version_code}
                    Current app versionCode: 114
                    APK size: ${manifest.apk_size_bytes}
                    SHA: ${manifest.apk_sha256}
                """.trimIndent()

                _uiState.update {
                    it.copy(
                        manifestDebugRunning = false,
                        manifestDebugResult = result,
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        manifestDebugRunning = false,
                        manifestDebugResult = "Manifest test failed: ${error.message}",
                    )
                }
            }
        }
    }

    /**
     * Returns silently when no check has stored a manifest yet.
     */
    fun downloadAndroidAppUpdate() {
        if (!BuildConfig.ENABLE_SIDELOADED_APP_UPDATES || _uiState.value.androidUpdateDownloading) return
        val manifest = _uiState.value.androidLatestManifest ?: return

        // Checks the version again against the running build, so a manifest stored as up to date
        // can't be downloaded.
        if (manifest.version_code <= BuildConfig.VERSION_CODE) {
            _uiState.update {
                it.copy(androidUpdateError = "Android app is already up to date.")
            }
            return
        }

        // Progress moves in fixed steps (0.05, 0.85, 1) and doesn't follow the bytes received.
        _uiState.update {
            it.copy(
                androidUpdateDownloading = true,
                androidUpdateReady = false,
                androidDownloadedApkPath = null,
                androidUpdateError = null,
                androidDownloadProgress = 0.05f,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The whole APK is returned as one byte array before it is written to disk.
                val apkBytes = repository.downloadApk(manifest)

                _uiState.update {
                    it.copy(androidDownloadProgress = 0.85f)
                }

                val apkFile = installer.saveApk(apkBytes)

                _uiState.update {
                    // Reference check: if a new check cleared or replaced the manifest during the
                    // download, the saved file isn't marked ready, so the stored path can't belong
                    // to an older manifest.
                    if (it.androidLatestManifest !== manifest) {
                        it.copy(
                            androidUpdateDownloading = false,
                            androidDownloadProgress = 0f,
                        )
                    } else {
                        it.copy(
                            androidUpdateDownloading = false,
                            androidUpdateReady = true,
                            androidDownloadedApkPath = apkFile.absolutePath,
                            androidUpdateError = null,
                            androidDownloadProgress = 1f,
                        )
                    }
                }
            } catch (error: Exception) {
                // Any failure in downloading or saving clears the ready flag and resets progress
                // to 0.
                _uiState.update {
                    it.copy(
                        androidUpdateDownloading = false,
                        androidUpdateReady = false,
                        androidUpdateError = error.message ?: "Android APK download failed.",
                        androidDownloadProgress = 0f,
                    )
                }
            }
        }
    }

    fun installDownloadedAndroidApk(context: Context) {
        if (!BuildConfig.ENABLE_SIDELOADED_APP_UPDATES) return
        val path = _uiState.value.androidDownloadedApkPath
        // A null or blank path means no download has finished for the current manifest.
        if (path.isNullOrBlank()) {
            _uiState.update {
                it.copy(androidUpdateError = "Download the APK before installing.")
            }
            return
        }

        // Runs on viewModelScope's default main dispatcher, because the installer opens system UI.
        viewModelScope.launch {
            try {
                val opened = installer.install(File(path))
                // A false result is reported as missing install permission, and the user is asked
                // to tap Install again.
                if (!opened) {
                    _uiState.update {
                        it.copy(
                            androidUpdateError = "Install permission is required. Enable it, then tap Install APK again."
                        )
                    }
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(androidUpdateError = error.message ?: "Could not open APK installer.")
                }
            }
        }
    }
}
