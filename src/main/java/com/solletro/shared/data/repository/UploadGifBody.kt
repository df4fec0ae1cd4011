/*
 * Hands GIF bytes, speed and loop mode to deviceApi.uploadGif, returning its result.
 */
package com.solletro.shared.data.repository

internal suspend fun DeviceRepositoryImpl.uploadGifBody(data: ByteArray, speed: Int, loopMode: Int) =
    deviceApi.uploadGif(data, speed, loopMode)
