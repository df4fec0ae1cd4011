package com.solletro.android.settings

// ---------- GitLab firmware helper implementations ----------

internal suspend fun downloadFirmwareBytes(
    repository: GitLabFirmwareUpdateRepository,
    manifest: GitLabFirmwareManifest,
): ByteArray = repository.downloadFirmware(manifest)
