package com.solletro.shared.data.repository

/**
 * onProgress may be null; sha256 and onProgress are passed through unchanged.
 */
internal suspend fun DeviceRepositoryImpl.uploadSelfMigrationFirmwareBody(
    data: ByteArray,
    filename: String,
    sha256: String,
    onProgress: ((Int, Int?, String) -> Unit)?,
) = deviceApi.uploadSelfMigrationFirmware(data, filename, sha256, onProgress)
