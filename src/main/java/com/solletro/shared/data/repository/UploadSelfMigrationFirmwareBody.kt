package com.solletro.shared.data.repository

/**
 * sha256 and onProgress may be null and are passed through unchanged.
 */
internal suspend fun DeviceRepositoryImpl.uploadSelfMigrationFirmwareBody(
    data: ByteArray,
    filename: String,
    sha256: String?,
    onProgress: ((Int, Int, String) -> Unit)?,
) = deviceApi.uploadSelfMigrationFirmware(data, filename, sha256, onProgress)
