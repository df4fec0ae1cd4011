/*
 * Holds the app-update flow in one immutable value: the checking and downloading flags, download
 * progress, the ready APK path and its manifest, error text, and a separate manifest debug run
 * with its result.
 */
package com.solletro.android.update

data class AndroidAppUpdateUiState(
    val androidUpdateChecking: Boolean = false,
    val androidUpdateDownloading: Boolean = false,
    val androidUpdateReady: Boolean = false,
    val androidLatestManifest: GitLabAndroidAppManifest? = null,
    val androidDownloadedApkPath: String? = null,
    val androidUpdateError: String? = null,
    val androidDownloadProgress: Float = 0f,
    val manifestDebugRunning: Boolean = false,
    val manifestDebugResult: String? = null
)
