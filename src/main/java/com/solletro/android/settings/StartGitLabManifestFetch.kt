/*
 * Suspends to fetch the repository's latest firmware manifest, which may be null.
 */
package com.solletro.android.settings

internal suspend fun fetchGitLabManifest(repository: GitLabFirmwareUpdateRepository): GitLabFirmwareManifest? =
    repository.fetchLatestManifest()
