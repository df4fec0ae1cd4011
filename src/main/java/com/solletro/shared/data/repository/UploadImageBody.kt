/*
 * Passes image bytes and filename to deviceApi.uploadImage, returning its result directly.
 */
package com.solletro.shared.data.repository

internal suspend fun DeviceRepositoryImpl.uploadImageBody(data: ByteArray, filename: String) =
    deviceApi.uploadImage(data, filename)
