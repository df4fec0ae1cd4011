/*
 * Takes the same arguments as uploadGifBody but calls deviceApi.uploadGifFileOnly instead.
 */
package com.solletro.shared.data.repository

internal suspend fun DeviceRepositoryImpl.uploadGifFileOnlyBody(data: ByteArray, speed: Int, loopMode: Int) =
    deviceApi.uploadGifFileOnly(data, speed, loopMode)
