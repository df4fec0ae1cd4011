/*
 * Sends image bytes, with no filename, to deviceApi.uploadImageRaw565 and returns its result.
 */
package com.solletro.shared.data.repository

internal suspend fun DeviceRepositoryImpl.uploadImageRaw565Body(data: ByteArray) =
    deviceApi.uploadImageRaw565(data)
