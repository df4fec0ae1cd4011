/*
 * Passes firmware bytes and filename straight to deviceApi, returning its result unchanged.
 */
package com.solletro.shared.data.repository

internal suspend fun DeviceRepositoryImpl.uploadFirmwareBody(data: ByteArray, filename: String) =
    deviceApi.uploadFirmware(data, filename)
