package com.solletro.android.update

import com.solletro.android.settings.GitLabFirmwareManifest

/**
 * Holds the outcome of the update checks.
 * A non-null field is an update that is available and not dismissed.
 */
data class UpdateAvailabilityState(
    val appManifest: GitLabAndroidAppManifest? = null,
    val firmwareManifest: GitLabFirmwareManifest? = null
)
